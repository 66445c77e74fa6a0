/*
 * Maps REST endpoints under "template" and delegates each one directly to the template service.
 * The endpoints list templates (all, sorted, or filtered by entry point) and give the next version
 * number for an entry point. Others upload or update a template from a local archive path, export
 * a template or a form to disk, delete a template by id, and list a template's Z-axis titles. The
 * controller keeps no state of its own and does no checks, so parameters reach the service exactly
 * as they are bound from the request. Checked exceptions thrown by the service propagate to
 * Spring's error handling.
 */
package ru.ixravik.xbrl.converter.controller;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.converter.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.converter.exception.DeleteTemplateException;
import ru.ixravik.xbrl.converter.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.converter.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.converter.exception.MappingNotFoundException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.converter.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.converter.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model_main.Template;
import ru.ixravik.xbrl.converter.service.TemplateService;

@RestController
@RequestMapping("template")
public class TemplateController {

    private static final Logger log = LoggerFactory.getLogger(TemplateController.class);

    /**
     * This is the only collaborator, and each handler forwards to it with a single call.
     */
    @Autowired
    private TemplateService templateService;

    @GetMapping("/")
    public List<Template> list() {
        return templateService.getList();
    }

    @GetMapping("/sortedList")
    public List<Template> getSortedList() {
        // Any ordering comes from the service; the plain list endpoint above returns the service's
        // unsorted list.
        return templateService.getSortedList();
    }

    @GetMapping("/byEntryPoint")
    public List<Template> getAllByEntryPoint(@RequestParam("entryPoint") String entryPoint) {
        // The required entryPoint query parameter is passed as is, and matching is done by the
        // service.
        return templateService.listByEntryPoint(entryPoint);
    }

    @GetMapping("/getNextTemplateVersion")
    public int getNextTemplateVersion(@RequestParam("entryPoint") String entryPoint) { return templateService.getNextTemplateVersion(entryPoint); }

    @PostMapping("/")
    public boolean upload(@RequestParam("localPath") String localPath) throws UploadException, ZipExtractFileException, ZipException, IncorrectTemplateArchiveException, TemplateArchiveEncryptionException, IOException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException {
        // Upload and update share one service method; false here and true in updateTemplate is the
        // only difference between the two endpoints.
        return templateService.uploadLocal(localPath, false);
    }

    @PostMapping("/updateTemplate")
    public boolean updateTemplate(@RequestParam("localPath") String localPath) throws IncorrectTemplateArchiveException, IOException, TemplateArchiveEncryptionException, ZipExtractFileException, ZipException, UploadException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException, WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException {
        // The throws clause lists the same exceptions as upload, so both endpoints report failures
        // in the same way.
        return templateService.uploadLocal(localPath, true);
    }

    @PostMapping("/export-template")
    public void exportTemplate(@RequestBody ExportTemplateStruct exportTemplateStruct) throws NotFoundException, FileAlreadyExistsException, WriteFileException, IOException, RewritableFileOpenException, XMLStreamException, AccessDeniedDirectoryException {
        // Unlike the other endpoints, this one binds its parameters from a JSON request body into
        // ExportTemplateStruct rather than from query parameters.
        templateService.exportTemplate(exportTemplateStruct);
    }

    @PostMapping("/export-form")
    public void exportForm(@RequestParam("id") Long templateId, @RequestParam("exportPath") String exportPath, @RequestParam("allowOverwriteFile") boolean allowOverwriteFile,
                           @RequestParam("multipartFiles") boolean multipartFiles, @RequestParam("mainAxisZ") String mainAxisZ) throws IOException, NotFoundException, XMLStreamException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException, IncorrectTemplateArchiveException, ZipException, TemplateArchiveEncryptionException, TemplateNotFoundException {
        // The argument order differs from the request parameter order: allowOverwriteFile is
        // passed last, after multipartFiles and mainAxisZ. Keep this mapping in step if either
        // signature changes.
        templateService.exportForm(templateId, exportPath, multipartFiles, mainAxisZ, allowOverwriteFile);
    }

    @DeleteMapping("/delete")
    public void delete(@RequestParam("id") Long templateId) throws IOException, NotFoundException, TemplateNotFoundException, DeleteTemplateException, TemplateDoesNotExistException {
        // Nothing is returned, so a failed deletion is reported to the client only through one of
        // the declared exceptions.
        templateService.delete(templateId);
    }

    @GetMapping("/getZAxes")
    public Set<String> getZAxes(@RequestParam("id") Long templateId) throws NotFoundException, IOException {
        // The titles are returned as a Set, so the JSON array holds no duplicates, but its order
        // is not guaranteed.
        return templateService.getZAxisTitlesForTemplate(templateId);
    }

}
