/*
 * Exposes REST endpoints under "taxonomy" that pass taxonomy listing, upload, selection, remote
 * update and deletion requests to four injected services and return their results unchanged. A
 * multipart upload goes first through the metadata service, which decides whether the archive is a
 * metadata package. If it is not, the taxonomy service handles it as a plain taxonomy archive.
 * Remote loading and cancelling share a cancelled flag held by the update service: loading clears
 * it before it starts, and the cancel endpoint sets it. None of the declared checked exceptions
 * are caught here, so each one propagates out of the handler method.
 */
package ru.ixravik.xbrl.core.controller;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.exceptions.LoadMetadataException;
import ru.ixravik.delta.pped.model.dto.DtoTaxonomy;
import ru.ixravik.delta.pped.service.MetadataPackService;
import ru.ixravik.delta.pped.service.MetadataService;
import ru.ixravik.xbrl.core.exception.DeleteTemplateException;
import ru.ixravik.xbrl.core.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.core.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.core.exception.IncorrectTaxonomyUpdateUrl;
import ru.ixravik.xbrl.core.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.core.exception.MappingNotFoundException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.ServerUnavailableException;
import ru.ixravik.xbrl.core.exception.TaxonomyHashCheckingFailedException;
import ru.ixravik.xbrl.core.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.core.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.core.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.core.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.dto.TaxonomyWithTemplates;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.service.TaxonomyService;
import ru.ixravik.xbrl.core.service.TaxonomyUpdateService;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.TaxonomyDescription;

@RestController
@RequestMapping("taxonomy")
public class TaxonomyController {
    private static final Logger log = LoggerFactory.getLogger(TaxonomyController.class);

    /**
     * Spring injects these services into the fields, so a controller built with new outside a
     * Spring context has them null and every handler would fail with a NullPointerException.
     */
    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    private TaxonomyUpdateService taxonomyUpdateService;

    @Autowired
    private MetadataService metadataService;

    @Autowired
    private MetadataPackService metadataPackService;

    @GetMapping(value = "/")
    public List<DtoTaxonomy> list() {
        return taxonomyService.list();
    }

    @GetMapping(value = "/listWithTemplates")
    public List<TaxonomyWithTemplates> findWithTemplates() {
        return taxonomyService.findAllWithTemplates();
    }

    /**
     * Unlike the multipart upload below, this endpoint skips the metadata-package check and always
     * calls uploadLocal(String) with a path on the server's own file system.
     */
    @PostMapping("/uploadByPath")
    public Taxonomy upload(@RequestParam("localPath") String localPath) throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException {
        return taxonomyService.uploadLocal(localPath);
    }

    /**
     * This overloads the name upload, but the two methods are mapped to different paths
     * ("/uploadByPath" and "/"), so Spring never has to choose between them.
     */
    @PostMapping("/")
    public Taxonomy upload(@RequestParam("taxonomyFile") MultipartFile file) throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException, DeltaTagNameNotCorrectException, DeltaNotFoundException, IncorrectTemplateArchiveException, MappingNotFoundException, LoadMetadataException, ZipException, TemplateArchiveEncryptionException, WrongTemplatePackageFilesNumberException, TemplateNotFoundException {
        // A non-null result is used as the path of a stored metadata zip and loaded through
        // loadMetadata. A null result sends the same MultipartFile on to
        // taxonomyService.uploadLocal.
        String metadataZip = metadataService.storeAndCheck(file);
        if (metadataZip != null) {
            // Path.of throws InvalidPathException if the returned string is not a valid path on
            // this file system, and that exception is not caught here.
            return metadataService.loadMetadata(Path.of(metadataZip));
        } else {
            return taxonomyService.uploadLocal(file);
        }
    }

    @GetMapping(value = "/{id}")
    public Taxonomy find(@PathVariable("id") Long id) throws NotFoundException {
        return taxonomyService.find(id);
    }

    /**
     * The lookup by id runs before findWithTemplates, so an unknown id can end the request with
     * NotFoundException before any templates are gathered.
     */
    @GetMapping(value = "/{id}/addTemplates")
    public TaxonomyWithTemplates findWithTemplates(@PathVariable("id") Long id) throws NotFoundException {
        return taxonomyService.findWithTemplates(taxonomyService.find(id));
    }

    /**
     * The id comes from a request parameter here, not from the URL path as in find and delete.
     */
    @PostMapping("/current")
    public void setCurrent(@RequestParam("id") Long id) throws NotFoundException {
        taxonomyService.setCurrent(id);
    }

    @GetMapping(value = "/current")
    public Taxonomy getCurrent() throws NotFoundException {
        return taxonomyService.getCurrent();
    }

    @GetMapping(value = "/params")
    public Map<String, Object> getTaxonomyParams() {
        return taxonomyUpdateService.getTaxonomyParams();
    }

    /**
     * Both parameters are required by default, so a request missing either one is rejected by
     * Spring with a 400 before the update service is called.
     */
    @PostMapping(value = "/descriptions")
    public List<TaxonomyDescription> syncTaxonomies(@RequestParam("checkUpdate") Boolean checkUpdate,
                                                    @RequestParam("taxonomyUpdateUrl") String taxonomyUpdateUrl) throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException {
        return taxonomyUpdateService.getTaxonomyDescriptions(checkUpdate, taxonomyUpdateUrl);
    }

    @PostMapping(value = "/load")
    public void loadTaxonomy(@RequestParam("filePath") String filePath) throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException, TaxonomyHashCheckingFailedException {
        // The flag is reset before the download so that a cancel left over from an earlier load
        // does not affect this one. The order matters: resetting after the call would clear a
        // cancel made during it.
        taxonomyUpdateService.setLastActionCancelled(false);
        taxonomyUpdateService.uploadTaxonomyFromHttp(filePath);
    }

    @PostMapping("/cancel")
    public void cancel() {
        // This only sets the shared flag and returns at once. Whether a running load stops depends
        // on the update service reading the flag.
        taxonomyUpdateService.setLastActionCancelled(true);
    }

    @GetMapping(value = "/has-new-actual")
    public Boolean hasNewActual() throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException {
        return taxonomyUpdateService.hasNewActual();
    }

    /**
     * A non-numeric id cannot be converted to Long, so Spring rejects it before
     * taxonomyService.deleteWithFile is reached.
     */
    @DeleteMapping(value = "/{id}")
    public void deleteTaxonomy(@PathVariable("id") Long id) throws NotFoundException, IOException {
        taxonomyService.deleteWithFile(id);
    }

    /**
     * Here the id is passed to the metadata pack service as a metadata id, not looked up as a
     * taxonomy id as in the endpoint above.
     */
    @DeleteMapping(value = "/metadataVersion/{id}")
    public void deleteTaxonomyWithTemplates(@PathVariable("id") Long id) throws TemplateDoesNotExistException, DeleteTemplateException, TemplateNotFoundException, NotFoundException, IOException {
        metadataPackService.deleteByMetadataId(id);
    }

    /**
     * The URL and the auto-update flag are saved together in one call, which can refuse the URL
     * with IncorrectTaxonomyUpdateUrl.
     */
    @PostMapping(value = "/taxonomy-form-settings")
    public void saveTaxonomyFormSettings(@RequestParam("taxonomyUrl") String taxonomyUrl, @RequestParam("taxonomyAutoUpdate") Boolean taxonomyAutoUpdate) throws IncorrectTaxonomyUpdateUrl {
        taxonomyUpdateService.saveTaxonomyFormSettings(taxonomyUrl, taxonomyAutoUpdate);
    }
}
