/*
 * Accepts an uploaded metadata archive over POST and passes it to MetadataService, then returns a
 * fixed success message. The controller catches nothing. Every failure leaves as one of the
 * declared exceptions thrown by the service, so the error response depends on the application's
 * exception handling.
 */
package ru.ixravik.delta.pped.controller;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.exceptions.LoadMetadataException;
import ru.ixravik.delta.pped.service.MetadataService;
import ru.ixravik.xbrl.core.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.core.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.core.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.core.exception.MappingNotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.core.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.core.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;

@RestController
@RequestMapping("meta/v2")
public class MetadataController {

    /**
     * Used only to record the incoming request line.
     */
    private static final Logger log = LoggerFactory.getLogger(MetadataController.class);

    @Autowired
    MetadataService metadataService;

    /**
     * Загрузка метаданных
     */
    @PostMapping("packs/load")
    public ResponseEntity<String> packLoad(@RequestBody MultipartFile metadataZip) throws LoadMetadataException, DeltaNotFoundException, TaxonomyVersionExistsException, WrongTaxonomyPackageException, ZipExtractFileException, UploadException, ZipException, WrongTemplatePackageFilesNumberException, IncorrectTemplateArchiveException, MappingNotFoundException, TemplateArchiveEncryptionException, DeltaTagNameNotCorrectException, TemplateNotFoundException {
        // The request is logged before the load starts, so it is recorded even when the load
        // fails.
        log.info("POST meta/v2/packs/load");

        // The load runs inside the request thread. The 200 reply below is built only after this
        // call returns without throwing.
        metadataService.loadMetadata(metadataZip);
        // The reply text is fixed and says nothing about what the archive contained.
        return ResponseEntity.ok("Загрузка матаданных прошла успешно.");
    }
}
