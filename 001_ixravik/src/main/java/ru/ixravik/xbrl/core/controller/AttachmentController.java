/*
 * REST endpoints under attachment that list, check, create, update and delete the attachment files
 * of an XBRL package. Creation and update each come in two forms: one takes a localPath string and
 * one takes an uploaded MultipartFile, and each form goes to an overloaded AttachmentService
 * method. Every mutating endpoint answers with an empty 200 response, so callers learn of a
 * failure only through the thrown exceptions. The service arrives through the constructor and is
 * held in a final field.
 */
package ru.ixravik.xbrl.core.controller;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.core.exception.FileNameIsEmptyException;
import ru.ixravik.xbrl.core.exception.FileNameIsNotUnique;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.Attachment;
import ru.ixravik.xbrl.core.service.AttachmentService;

@RestController
@RequestMapping("attachment")
public class AttachmentController {

    private static final Logger log = LoggerFactory.getLogger(AttachmentController.class);

    private final AttachmentService attachmentService;

    @GetMapping
    public List<Attachment> getAttachments() throws NotFoundException {
        return attachmentService.getList();
    }

    /**
     * The service's String result is wrapped in Response so that the client receives a JSON object
     * with a text field instead of a bare string.
     */
    @GetMapping("/checkFilePath")
    public Response checkAttachmentFilePath(@RequestParam("filePath") String filePath,
                                            @RequestParam("xbrlPackageId") Long xbrlPackageId) throws NotFoundException {
        return new Response(attachmentService.checkAttachmentFilePath(xbrlPackageId, filePath));
    }

    /**
     * Looks an attachment id up by its file name alone, without a package id.
     */
    @GetMapping("/getId")
    public Long getIdByName(@RequestParam("fileName") String fileName) throws NotFoundException {
        return attachmentService.findIdByName(fileName);
    }

    /**
     * The declared exceptions all come from the service; this method adds no checks of its own.
     */
    @PostMapping(value = "/create")
    public ResponseEntity createAttachment(@RequestParam("xbrlPackageId") Long xbrlPackageId,
                                           @RequestParam("localPath") String localPath,
                                           @RequestParam("description") String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException {
        attachmentService.createAttachment(xbrlPackageId, localPath, description);
        return ResponseEntity.ok().build();
    }

    /**
     * Here the uploaded file is required, while updateFromFile below makes it optional.
     */
    @PostMapping(value = "/createFromFile")
    public ResponseEntity createAttachmentMultipart(@RequestParam("xbrlPackageId") Long xbrlPackageId,

                                                    @RequestParam("file")
                                                    MultipartFile multipartFile,
                                                    @RequestParam("description") String description) throws NotFoundException, IOException {
        attachmentService.createAttachment(xbrlPackageId, multipartFile, description);
        return ResponseEntity.ok().build();
    }

    @PostMapping(value = "/update")
    public ResponseEntity updateAttachment(@RequestParam("attachmentId") Long attachmentId,
                                           @RequestParam("xbrlPackageId") Long xbrlPackageId,
                                           @RequestParam("localPath") String localPath,
                                           @RequestParam("description") String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException {
        attachmentService.updateAttachment(xbrlPackageId, attachmentId, localPath, description);
        return ResponseEntity.ok().build();
    }

    /**
     * required = false lets the client change only the description; multipartFile is then null and
     * the service receives that null.
     */
    @PostMapping(value = "/updateFromFile")
    public ResponseEntity updateAttachmentMultipart(@RequestParam("attachmentId") Long attachmentId,
                                                    @RequestParam("xbrlPackageId") Long xbrlPackageId,

                                                    @RequestParam(value = "file", required = false)
                                                    MultipartFile multipartFile,
                                                    @RequestParam("description") String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException {
        attachmentService.updateAttachment(xbrlPackageId, attachmentId, multipartFile, description);
        return ResponseEntity.ok().build();
    }

    /**
     * Both ids are taken from the path; note that the service call takes attachmentId first.
     */
    @DeleteMapping(value = "/{xbrlPackageId}/{attachmentId}")
    public ResponseEntity deleteAttachment(@PathVariable("attachmentId") Long attachmentId,
                                           @PathVariable("xbrlPackageId") Long xbrlPackageId) throws NotFoundException, IOException {
        attachmentService.deleteAttachment(attachmentId, xbrlPackageId);
        return ResponseEntity.ok().build();
    }

    /**
     * Bulk delete reuses the single-id service call in a loop. An exception on one id stops the
     * loop, so ids after it are not attempted and the request ends with that error. An empty list
     * deletes nothing and still returns 200.
     */
    @PostMapping(value = "/deleteList/{xbrlPackageId}/")
    public ResponseEntity deleteAttachment(@PathVariable("xbrlPackageId") Long xbrlPackageId,
                                           @RequestBody List<Long> attachmentIds) throws NotFoundException, IOException {
        for (Long attachmentId : attachmentIds) {
            attachmentService.deleteAttachment(attachmentId, xbrlPackageId);
        }
        return ResponseEntity.ok().build();
    }

    public AttachmentController(final AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    /**
     * Holder serialized through getText, so the JSON it produces has one property, text.
     */
    class Response {
        private String text;

        Response(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
