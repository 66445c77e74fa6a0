/*
 * Exposes REST endpoints under "taxonomy" that hand each call straight to one of two services. The
 * local service lists, uploads from a server path, finds and deletes stored taxonomies. The update
 * service does the online update: it reads parameters, fetches descriptions from an update URL,
 * downloads a taxonomy, checks for a newer one and saves the auto-update setting. The load and
 * cancel endpoints share one state, the update service's last-action-cancelled flag: load clears
 * it before it starts, and cancel sets it.
 */
package ru.ixravik.xbrl.converter.controller;

import java.io.IOException;
import java.util.List;
import java.util.Map;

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

import ru.ixravik.xbrl.converter.exception.IncorrectTaxonomyUpdateUrl;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.ServerUnavailableException;
import ru.ixravik.xbrl.converter.exception.TaxonomyHashCheckingFailedException;
import ru.ixravik.xbrl.converter.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.service.TaxonomyService;
import ru.ixravik.xbrl.converter.service.TaxonomyUpdateService;
import ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.data.TaxonomyDescription;

@RestController
@RequestMapping("taxonomy")
public class TaxonomyController {
    private static final Logger log = LoggerFactory.getLogger(TaxonomyController.class);

    /**
     * Spring injects this field; no constructor is involved, so tests must use the Spring context
     * or reflection to fill it.
     */
    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    private TaxonomyUpdateService taxonomyUpdateService;

    @GetMapping(value = "/")
    public List<Taxonomy> list() {
        // The list comes back as the service returns it and is serialized to JSON.
        return taxonomyService.list();
    }

    /**
     * The request carries a path on the server's file system, not file content; the service does
     * the reading and unpacking, and its declared exceptions reach Spring's error handling.
     */
    @PostMapping(value = "/")
    public Taxonomy upload(@RequestParam("localPath") String localPath) throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException {
        return taxonomyService.uploadLocal(localPath);
    }

    @GetMapping(value = "/{id}")
    public Taxonomy find(@PathVariable("id") Long id) throws NotFoundException {
        // The id comes from the URL path; a NotFoundException from the service is declared and
        // passed on.
        return taxonomyService.find(id);
    }

    /*
      TAXONOMY ONLINE UPDATE
    */

    @GetMapping("/params")
    public Map<String, Object> getTaxonomyParams() {
        // The parameter map is serialized as a JSON object, with keys set by the update service.
        return taxonomyUpdateService.getTaxonomyParams();
    }

    /**
     * Both parameters are required request parameters, so a call missing either one is rejected by
     * Spring before this method runs; "true"/"false" strings bind to checkUpdate.
     */
    @PostMapping("/descriptions")
    public List<TaxonomyDescription> syncTaxonomies(@RequestParam("checkUpdate") Boolean checkUpdate,
                                                  @RequestParam("taxonomyUpdateUrl") String taxonomyUpdateUrl) throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException {
        return taxonomyUpdateService.getTaxonomyDescriptions(checkUpdate, taxonomyUpdateUrl);
    }

    @PostMapping("/load")
    public void loadTaxonomy(@RequestParam("filePath") String filePath) throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException, TaxonomyHashCheckingFailedException {
        // The flag is cleared before the upload starts, so a cancel left over from an earlier load
        // is not still set when this load begins.
        taxonomyUpdateService.setLastActionCancelled(false);
        taxonomyUpdateService.uploadTaxonomyFromHttp(filePath);
    }

    @PostMapping("/cancel")
    public void cancel() {
        // Only sets the flag and returns at once; how and when a running load reacts is up to the
        // update service.
        taxonomyUpdateService.setLastActionCancelled(true);
    }

    @GetMapping("/has-new-actual")
    public Boolean hasNewActual() throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException {
        // Declares the same update-URL and server-unavailable exceptions as the descriptions
        // endpoint.
        return taxonomyUpdateService.hasNewActual();
    }

    /**
     * Удаление таксономии
     *
     * @param id таксономии
     * @throws NotFoundException
     */

    @DeleteMapping(value = "/{id}")
    public void deleteTaxonomy(@PathVariable("id") Long id) throws NotFoundException, IOException {
        // Deletes through deleteWithFile, which declares IOException as well as NotFoundException.
        taxonomyService.deleteWithFile(id);
    }

    /*
     Сохранение параметров формы таксономий
     */
    @PostMapping(value = "/taxonomy-form-settings")
    public void saveTaxonomyFormSettings(@RequestParam("taxonomyAutoUpdate") Boolean taxonomyAutoUpdate) throws IncorrectTaxonomyUpdateUrl {
        // Only the auto-update switch is passed; the service declares IncorrectTaxonomyUpdateUrl
        // here too.
        taxonomyUpdateService.saveTaxonomyFormSettings(taxonomyAutoUpdate);
    }
}
