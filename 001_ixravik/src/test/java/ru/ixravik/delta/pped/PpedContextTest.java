package ru.ixravik.delta.pped;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateServiceImpl;

/**
 * The real PpedApplication context for every service test: H2 in memory, a temp data folder, the Delta shell
 * stand-in and the Arelle stand-in (stubs/). All tests that extend it share one context.
 */
@SpringBootTest(classes = PpedApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class PpedContextTest {

    protected static final DeltaShellStandIn DELTA_SHELL = DeltaShellStandIn.start();

    /** Version and entry point of the shared test taxonomy (xbrl/test-taxonomy.zip). */
    protected static final String TEST_TAXONOMY_VERSION = "1.0";
    protected static final String TEST_ENTRY_POINT = "../www.ixravik.ru/xbrl/test/ep_test.xsd";

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected PpedProperties ppedProperties;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        String dataFolder = Files.createTempDirectory("pped-test").toString();
        int arelleLogPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            arelleLogPort = socket.getLocalPort();
        }
        registry.add("delta.shell.port", DELTA_SHELL::getPort);
        registry.add("data-folder", () -> dataFolder);
        registry.add("arelle.logs.socket-port", () -> arelleLogPort);
        // tests run in 001_ixravik
        registry.add("arelle.exe-path", () -> Paths.get("..", "stubs", "arelle", "arelle").toAbsolutePath().normalize().toString());
    }

    protected static byte[] resource(String path) throws IOException {
        return PpedContextTest.class.getResourceAsStream(path).readAllBytes();
    }

    /** Uploads the shared test taxonomy; an upload of the same version replaces the earlier one. */
    protected void uploadTestTaxonomy() throws Exception {
        mockMvc.perform(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile", "test-taxonomy.zip",
                        "application/zip", resource("/xbrl/test-taxonomy.zip"))))
                .andExpect(status().isOk());
    }

    /**
     * Uploads the test taxonomy and creates an empty package for its entry point, year 2024, as the UI does
     * (POST xbrl-package/, saved as name.ank in the package storage). The package stays open: close it with
     * POST xbrl-package/{id}/close. Returns its id.
     */
    protected long createTestPackage(String name) throws Exception {
        uploadTestTaxonomy();
        String xbrlPackage = objectMapper.writeValueAsString(Map.of(
                "name", name, "ogrn", "1027700000000", "year", 2024,
                "taxonomyVersion", TEST_TAXONOMY_VERSION, "pathToXsd", TEST_ENTRY_POINT,
                "pathForPackage", ppedProperties.getStorage().getXbrlStorage(),
                "contextPeriod", Map.of("startDate", "2024-01-01", "endDate", "2024-12-31")));
        String created = mockMvc.perform(post("/xbrl-package/").param("allowOverwrite", "true")
                        .contentType(MediaType.APPLICATION_JSON).content(xbrlPackage))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(created).get("id").asLong();
    }

    /**
     * Saves a package holding the facts of xbrl/test-report.xml as name.ank in the package storage: a test package
     * is created and closed, and its empty report replaced by the test report. Open it with POST xbrl-package/open.
     */
    protected void saveTestReportPackage(String name) throws Exception {
        mockMvc.perform(post("/xbrl-package/{id}/close", createTestPackage(name))).andExpect(status().isOk());
        Path saved = Paths.get(ppedProperties.getStorage().getXbrlStorage(), name + ppedProperties.getPackageExtension());
        Map<String, String> entries = zipEntries(Files.readAllBytes(saved));
        entries.replace("XBRL_1027700000000_ep_test_20241231.xml", new String(resource("/xbrl/test-report.xml"), StandardCharsets.UTF_8));
        Files.write(saved, zip(entries));
    }

    /** The entries of a zip (a saved package, a reporting package) by name, as UTF-8 text. */
    protected static Map<String, String> zipEntries(byte[] zip) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** A zip of the given UTF-8 text entries, in order. */
    protected static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * The three files of a print-form archive for the test taxonomy's entry point: an empty workbook, a mapping
     * without codes and a delta naming the template.
     */
    protected static Map<String, byte[]> printFormFiles(String templateName) throws IOException {
        ByteArrayOutputStream workbook = new ByteArrayOutputStream();
        try (XSSFWorkbook xlsx = new XSSFWorkbook()) {
            xlsx.createSheet("Форма");
            xlsx.write(workbook);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("Template_ep_test.xlsx", workbook.toByteArray());
        files.put("Mapping_ep_test.xml", "<mapping>{}</mapping>".getBytes(StandardCharsets.UTF_8));
        files.put("Delta_ep_test.xml", ("<template createDate=\"2024-01-01\" name=\"" + templateName
                + "\" version=\"1\" entryPoint=\"ep_test.xsd\" taxonomyVersion=\"1.0\"/>").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * A zip of the given files, each encrypted with the password the service opens print-form archives with.
     */
    protected static byte[] printFormArchive(Map<String, byte[]> files) throws IOException, ZipException {
        Path archive = Files.createTempDirectory("print-form").resolve("archive.zip");
        ZipFile zipFile = new ZipFile(archive.toFile());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
            parameters.setPassword((String) ReflectionTestUtils.getField(TemplateServiceImpl.class, "ZIP_PASSWORD"));
            parameters.setSourceExternalStream(true);
            parameters.setFileNameInZip(file.getKey());
            zipFile.addStream(new ByteArrayInputStream(file.getValue()), parameters);
        }
        return Files.readAllBytes(archive);
    }
}
