/*
 * Drives the attachment endpoints through MockMvc against a package made by the inherited
 * createTestPackage helper. It checks the JSON answers, the files in the attachment storage and
 * the entries of the saved .ank archive. The first test follows one package from adding through
 * saving, reopening and deleting; the second covers rejected names, the name check and unknown
 * ids; the third replaces an upload by one of the same name. Every test closes its package at the
 * end, and attachmentId looks an attachment up by file name only, so it relies on each name being
 * listed once.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * Attachments of a package: add from a local path or an upload, list, change, save with the package and get
 * back on open, delete.
 */
class AttachmentJobsTest extends PpedContextTest {

    @Test
    void addsChangesKeepsWithThePackageAndDeletesAttachments(@TempDir Path folder) throws Exception {
        // The package id comes back as a number and is sent as a request parameter, hence the
        // string.
        String id = String.valueOf(createTestPackage("attachment-job"));
        Path letter = Files.writeString(folder.resolve("letter.txt"), "сопроводительное письмо");
        // Adding from a local path names the attachment after the path's last segment, letter.txt,
        // as the listing below shows.
        mockMvc.perform(post("/attachment/create").param("xbrlPackageId", id)
                        .param("localPath", letter.toString()).param("description", "письмо"))
                .andExpect(status().isOk());
        // An upload is named after the multipart file's original name, here scan.txt; its content
        // type is left null.
        mockMvc.perform(multipart("/attachment/createFromFile").file(new MockMultipartFile("file", "scan.txt", null, "скан".getBytes(StandardCharsets.UTF_8)))
                        .param("xbrlPackageId", id).param("description", "скан"))
                .andExpect(status().isOk());
        // GET /attachment takes no package id, and both names must appear in any order.
        mockMvc.perform(get("/attachment"))
                .andExpect(jsonPath("$[*].name", containsInAnyOrder("letter.txt", "scan.txt")));

        // a new local file replaces the letter; the scan keeps its file and gets a new description
        Path signed = Files.writeString(folder.resolve("letter-signed.txt"), "подписанное письмо");
        // Pointing the letter at another local file renames it to letter-signed.txt, the name that
        // later lookups use.
        mockMvc.perform(post("/attachment/update").param("attachmentId", attachmentId("letter.txt")).param("xbrlPackageId", id)
                        .param("localPath", signed.toString()).param("description", "письмо с подписью"))
                .andExpect(status().isOk());
        // No file part is sent, so only the description changes and scan.txt keeps its stored
        // content, which is checked again after reopening.
        mockMvc.perform(multipart("/attachment/updateFromFile").param("attachmentId", attachmentId("scan.txt")).param("xbrlPackageId", id)
                        .param("description", "скан страницы"))
                .andExpect(status().isOk());
        Path storage = Paths.get(ppedProperties.getStorage().getAttachmentStorage());
        // The replaced letter's stored copy is gone from the attachment storage.
        assertThat(storage.resolve("letter.txt")).doesNotExist();

        // saved into the package and back on open
        mockMvc.perform(put("/xbrl-package/{id}/save", id)).andExpect(status().isOk());
        // The saved archive is read back from the xbrl storage, and inside it the attachments sit
        // under an attachments/ folder.
        Map<String, String> saved = zipEntries(Files.readAllBytes(
                Paths.get(ppedProperties.getStorage().getXbrlStorage(), "attachment-job.ank")));
        assertThat(saved).containsEntry("attachments/letter-signed.txt", "подписанное письмо")
                .containsEntry("attachments/scan.txt", "скан");
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
        // Reopening yields a new package id, so id is reassigned before the deletes below use it.
        id = objectMapper.readTree(mockMvc.perform(post("/xbrl-package/open").param("fileName", "attachment-job.ank"))
                .andReturn().getResponse().getContentAsString()).get("id").asText();
        mockMvc.perform(get("/attachment"))
                .andExpect(jsonPath("$[*].description", containsInAnyOrder("письмо с подписью", "скан страницы")));
        // After reopening, the scan is back in the attachment storage with its original text.
        assertThat(storage.resolve("scan.txt")).hasContent("скан");

        // One attachment is deleted through path variables, and the other below through the list
        // endpoint.
        mockMvc.perform(delete("/attachment/{xbrlPackageId}/{attachmentId}", id, attachmentId("letter-signed.txt"))).andExpect(status().isOk());
        // attachmentId returns the id as bare body text, so wrapping it in brackets forms a
        // one-element JSON array.
        mockMvc.perform(post("/attachment/deleteList/{xbrlPackageId}/", id).contentType(MediaType.APPLICATION_JSON)
                        .content("[" + attachmentId("scan.txt") + "]"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/attachment")).andExpect(content().json("[]"));
        // Deleting removes the stored file as well as the record.
        assertThat(storage.resolve("scan.txt")).doesNotExist();
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    @Test
    void refusesAnEmptyOrTakenNameAndAnUnknownAttachment(@TempDir Path folder) throws Exception {
        String id = String.valueOf(createTestPackage("attachment-mistakes"));
        Path memo = Files.writeString(folder.resolve("memo.txt"), "memo");
        // The path ends in a segment that is a single space, which gives no usable file name and a
        // 400 with reason EMPTY_FILE_NAME.
        mockMvc.perform(post("/attachment/create").param("xbrlPackageId", id)
                        .param("localPath", folder + "/ ").param("description", "без имени"))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("EMPTY_FILE_NAME"));
        mockMvc.perform(post("/attachment/create").param("xbrlPackageId", id)
                .param("localPath", memo.toString()).param("description", "memo")).andExpect(status().isOk());
        // Adding the same local file a second time clashes with the memo.txt already attached.
        mockMvc.perform(post("/attachment/create").param("xbrlPackageId", id)
                        .param("localPath", memo.toString()).param("description", "again"))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("NOT_UNIQUE_FILE_NAME"));

        // the report body's name is taken too, which the UI is told before attaching
        mockMvc.perform(get("/attachment/checkFilePath").param("xbrlPackageId", id)
                        .param("filePath", folder.resolve("XBRL_1027700000000_ep_test_20241231.xml").toString()))
                .andExpect(jsonPath("$.text").value("Файл с таким именем уже существует в пакете отчетности, прикрепите другой файл"));
        // A free name gets an empty text, while the report body's name above gets a warning even
        // though no file was ever written at that path.
        mockMvc.perform(get("/attachment/checkFilePath").param("xbrlPackageId", id).param("filePath", memo.toString()))
                .andExpect(jsonPath("$.text").value(""));

        // An unknown name gives a 404, which the attachmentId helper would reject because it
        // expects 200.
        mockMvc.perform(get("/attachment/getId").param("fileName", "no-such.txt")).andExpect(status().isNotFound());
        // The id 999999 is expected to match no attachment.
        mockMvc.perform(delete("/attachment/{xbrlPackageId}/{attachmentId}", id, 999999)).andExpect(status().isNotFound());
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    @Test
    void replacesAnUploadedAttachmentByAFileOfTheSameName() throws Exception {
        String id = String.valueOf(createTestPackage("attachment-same-name"));
        mockMvc.perform(multipart("/attachment/createFromFile").file(new MockMultipartFile("file", "act.txt", null, "акт".getBytes(StandardCharsets.UTF_8)))
                .param("xbrlPackageId", id).param("description", "акт")).andExpect(status().isOk());
        // The same name act.txt arrives again with new bytes, so the stored file is overwritten
        // rather than kept beside the old one.
        mockMvc.perform(multipart("/attachment/updateFromFile").file(new MockMultipartFile("file", "act.txt", null, "акт с подписью".getBytes(StandardCharsets.UTF_8)))
                .param("attachmentId", attachmentId("act.txt")).param("xbrlPackageId", id).param("description", "акт с подписью"))
                .andExpect(status().isOk());
        assertThat(Paths.get(ppedProperties.getStorage().getAttachmentStorage(), "act.txt")).hasContent("акт с подписью");
        mockMvc.perform(delete("/attachment/{xbrlPackageId}/{attachmentId}", id, attachmentId("act.txt"))).andExpect(status().isOk());
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    /**
     * Looks the id up by file name alone and returns the raw response body; any status other than
     * 200 fails the calling test.
     */
    private String attachmentId(String fileName) throws Exception {
        return mockMvc.perform(get("/attachment/getId").param("fileName", fileName))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
    }
}
