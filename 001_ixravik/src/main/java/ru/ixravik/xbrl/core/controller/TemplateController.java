/*
 * Exposes REST endpoints under "template" for listing, uploading, updating, exporting and deleting
 * templates, mostly by delegating to TemplateService. Some list endpoints convert their results to
 * DtoTemplate through the injected converter. Creating and updating share one uploadLocal call,
 * told apart only by a boolean. Two endpoints do their own work: byEntryPointVersion turns an ISO
 * date string into a Date at local midnight, and download-form resolves a printed form file under
 * the configured XBRL storage directory. That file is streamed back only if isInsideStorage
 * confirms it lies beneath that directory.
 */
package ru.ixravik.xbrl.core.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.DeleteTemplateException;
import ru.ixravik.xbrl.core.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.core.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.core.exception.MappingNotFoundException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.core.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.printtemplate.PrintTemplateDtoConverter;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.service.printtemplate.dto.DtoTemplate;
import ru.ixravik.xbrl.core.service.printtemplate.exception.TemplateXmlException;

@RestController
@RequestMapping("template")
public class TemplateController {
    private static final Logger log = LoggerFactory.getLogger(TemplateController.class);

    @Autowired
    private PrintTemplateDtoConverter templateDtoConverter;

    @Autowired
    private TemplateService templateService;

    /**
     * Used only by downloadForm, which reads the XBRL storage directory from it.
     */
    @Autowired
    private PpedProperties ppedProperties;

    @GetMapping(value = "/")
    public List<Template> list() {
        return templateService.getList();
    }

    @GetMapping(value = "/sortedList")
    public List<Template> getSortedList() {
        return templateService.getSortedList();
    }

    @GetMapping(value = "/byEntryPoint")
    public List<DtoTemplate> getAllByEntryPoint(@RequestParam("entryPoint") String entryPoint) {
        // Each Template is mapped with toDto, and the list keeps the order returned by the
        // service.
        return templateService.listByEntryPoint(entryPoint).stream().map(templateDtoConverter::toDto).collect(Collectors.toList());
    }

    @GetMapping(value = "/byEntryPointVersion")
    public List<DtoTemplate> getAllByEntryPointVersion(@RequestParam String entryPoint, @RequestParam String entryPointDate,
                                                       @RequestParam String entryPointVersion) {
        // The date must be an ISO local date (year-month-day with dashes). Any other form throws
        // DateTimeParseException, which is not caught here.
        LocalDate localDate = LocalDate.parse(entryPointDate, DateTimeFormatter.ISO_LOCAL_DATE);
        // Midnight is taken in the JVM default time zone, so the instant depends on the server.
        // For example, on a server at UTC+3, local midnight is 21:00 UTC on the previous day.
        Date date = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        return templateService.listByEntryPointVersion(entryPoint, date, entryPointVersion).stream().map(templateDtoConverter::toDto).collect(Collectors.toList());
    }

    @GetMapping(value = "/getNextTemplateVersion")
    public int getNextTemplateVersion(@RequestParam("entryPoint") String entryPoint) {
        return templateService.getNextTemplateVersion(entryPoint);
    }

    @PostMapping("/")
    public boolean upload(@RequestParam("templateFile") MultipartFile file)
            throws UploadException, ZipExtractFileException, ZipException, IncorrectTemplateArchiveException,
            TemplateArchiveEncryptionException, IOException, MappingNotFoundException, DeltaNotFoundException,
            TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException, TemplateXmlException {
        // false marks a new upload. updateTemplate passes true through the same uploadLocal path.
        return templateService.uploadLocal(file, false);
    }

    @PostMapping("/updateTemplate")
    public boolean updateTemplate(@RequestParam("templateFile") MultipartFile file)
            throws IncorrectTemplateArchiveException, IOException, TemplateArchiveEncryptionException,
            ZipExtractFileException, ZipException, UploadException, MappingNotFoundException, DeltaNotFoundException,
            TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException, TemplateXmlException {
        return templateService.uploadLocal(file, true);
    }

    @PostMapping("/export-template")
    public void exportTemplate(@RequestBody ExportTemplateStruct exportTemplateStruct)
            throws NotFoundException, FileAlreadyExistsException, WriteFileException, IOException,
            RewritableFileOpenException, XMLStreamException, AccessDeniedDirectoryException {
        // The export settings arrive as a JSON request body bound to ExportTemplateStruct, not as
        // query parameters.
        templateService.exportTemplate(exportTemplateStruct);
    }

    @GetMapping(value = "/export-form")
    public void exportForm(@RequestParam("id") Long templateId,
                           @RequestParam("exportPath") String exportPath,
                           @RequestParam("allowOverwriteFile") boolean allowOverwriteFile,
                           @RequestParam("multipartFiles") boolean multipartFiles,
                           @RequestParam("mainAxisZ") String mainAxisZ) throws IOException, NotFoundException, XMLStreamException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException, IncorrectTemplateArchiveException, ZipException, TemplateArchiveEncryptionException, TemplateNotFoundException {
        // The service takes its arguments in a different order from the request parameters:
        // multipartFiles, then mainAxisZ, then allowOverwriteFile last. Reordering them needs
        // care, because moving the two booleans around could compile silently with the wrong
        // meaning.
        templateService.exportForm(templateId, exportPath, multipartFiles, mainAxisZ, allowOverwriteFile);
    }

    /**
     * The request parameter is named "entension" and is optional, so the service can receive null
     * for the extension.
     */
    @GetMapping(value = "/form-datetime")
    public ResponseEntity<String> formDateTime(@RequestParam(name = "entension", required = false) String fileExt) {
        String dateTime = templateService.getPrintedFormDateTime(fileExt);
        // A null or empty time from the service gives a 400 response with no body.
        if (dateTime != null && !dateTime.isEmpty()) {
            return ResponseEntity.ok().body(dateTime);
        } else {
            return ResponseEntity.badRequest().body(null);
        }
    }

    @GetMapping(value = "/download-form")
    public ResponseEntity<?> downloadForm(@RequestParam(name = "fileName", required = false) String fileName,
                                          @RequestParam(name = "format", required = false) String format) {
        // An explicit fileName wins. Otherwise the service picks the printed form of the last
        // package for the given format, which may itself be null.
        String printedFormName = fileName;
        if (printedFormName == null || printedFormName.isEmpty()) {
            printedFormName = templateService.getPrintedFormNameForLastPackage(format);
        }
        if (printedFormName != null && !printedFormName.isEmpty()) {
            // A separator is appended so that joining the storage path with a bare file name gives
            // a child path, for example storage + "/" + "form.pdf".
            String storagePath = ppedProperties.getStorage().getXbrlStorage() + File.separator;
            String filePath = storagePath + printedFormName;
            File file = new File(filePath);
            // The containment check runs before the existence check, so a name such as "../other"
            // is rejected even if the target exists. Both failures give the same 400.
            if (!isInsideStorage(storagePath, file) || !file.exists()) {
                return ResponseEntity.badRequest().body(null);
            }
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // The length is read from disk here, before the body is streamed.
            headers.setContentLength(file.length());
            // The file name is encoded with UTF-8 so that non-ASCII names survive in the
            // Content-Disposition header.
            @SuppressWarnings("ConstantConditions") ContentDisposition contentDisposition = ContentDisposition
                    .builder("attachment")
                    .filename(file.getName(), StandardCharsets.UTF_8)
                    .build();
            headers.setContentDisposition(contentDisposition);

            return new ResponseEntity<>(new FileSystemResource(file), headers, HttpStatus.OK);
        } else {
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before comparing.
     * Path.startsWith compares whole name elements, so "/data/storage2/f" is not counted as inside
     * "/data/storage". The base directory itself is rejected through the equals test. A path
     * string that the file system cannot represent raises InvalidPathException and is treated as
     * outside.
     */
    private static boolean isInsideStorage(String storagePath, File file) {
        try {
            Path base = Paths.get(storagePath).toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @DeleteMapping(value = "/delete")
    public void delete(@RequestParam("id") Long templateId) throws IOException, NotFoundException, TemplateNotFoundException, DeleteTemplateException, TemplateDoesNotExistException {
        templateService.delete(templateId);
    }

    @GetMapping("/getZAxes")
    public Set<String> getZAxes(@RequestParam("id") Long templateId) throws NotFoundException, IOException {
        // The titles come back as a Set, so duplicates collapse and the order depends on the set
        // the service returns.
        return templateService.getZAxisTitlesForTemplate(templateId);
    }
}
