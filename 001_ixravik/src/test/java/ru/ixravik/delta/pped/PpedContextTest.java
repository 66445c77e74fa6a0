package ru.ixravik.delta.pped;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.xbrl.core.service.printtemplate.TemplateServiceImpl;

/**
 * The real PpedApplication context for every service test: H2 in memory, a temp data folder, the Delta shell
 * stand-in and the Arelle stand-in (stubs/). All tests that extend it share one context.
 */
@SpringBootTest(classes = PpedApplication.class)
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class PpedContextTest {

    protected static final DeltaShellStandIn DELTA_SHELL = DeltaShellStandIn.start();

    @Autowired
    protected MockMvc mockMvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        String dataFolder = Files.createTempDirectory("pped-test").toString();
        registry.add("delta.shell.port", DELTA_SHELL::getPort);
        registry.add("data-folder", () -> dataFolder);
        // tests run in 001_ixravik
        registry.add("arelle.exe-path", () -> Paths.get("..", "stubs", "arelle", "arelle").toAbsolutePath().normalize().toString());
    }

    protected static byte[] resource(String path) throws IOException {
        return PpedContextTest.class.getResourceAsStream(path).readAllBytes();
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
