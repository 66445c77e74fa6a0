/*
 * Manages taxonomy package files and their stored records. Uploading copies a local file into the
 * configured store directory, then processLoadedTaxonomy reads the package metadata, rejects a
 * version that already has a record, and creates a new record. When no records exist, listing
 * rebuilds them from the files in the store. Deleting removes the file and then the record, and
 * downloading returns the stored file's bytes. All record access goes through taxonomyCrudService,
 * and file locations come from configProperties.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.DownloadException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyEntryPointsNotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyPackageXmlNotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.service.internal.TaxonomyCrudService;
import ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.TaxonomyPackageReader;
import ru.ixravik.xbrl.converter.utils.FileUtils;

@Service
public class TaxonomyServiceImpl implements TaxonomyService {
    private static final Logger log = LoggerFactory.getLogger(TaxonomyServiceImpl.class);

    @Autowired
    private TaxonomyCrudService taxonomyCrudService;

    @Autowired
    private ConfigProperties configProperties;

    @Override
    public List<Taxonomy> list() {
        List<Taxonomy> result = taxonomyCrudService.list();
        // With no records, the store files are processed and the list is fetched again so new
        // records are returned; files that fail are only logged, so the second list can still be
        // empty.
        if (result.size() == 0) {
            restoreFromFiles();
        }
        return taxonomyCrudService.list();
    }

    @Override
    public Taxonomy find(Long id) throws NotFoundException {
        return taxonomyCrudService.find(id);
    }

    @Override
    public Taxonomy findByVersion(String taxonomyVersion) throws NotFoundException {
        return taxonomyCrudService.findByVersion(taxonomyVersion);
    }

    @Override
    public Taxonomy findByVersionSafe(String taxonomyVersion) {
        try {
            return taxonomyCrudService.findByVersion(taxonomyVersion);
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    public void deleteWithFile(Long id) throws NotFoundException, IOException {
        Taxonomy taxonomy = find(id);
        Path filePath = Paths.get(taxonomy.getFilePath());
        log.info("try to delete " + filePath.toString());
        // A failed file delete, for example when the file is already gone, is only logged, so the
        // record is still removed below.
        try {
            Files.delete(filePath);
        } catch (Exception e) {
            log.info("not found: " + filePath + " " + e.getMessage() + " " + e.getClass());
        }
        taxonomyCrudService.delete(taxonomy.getId());
    }

    @Override
    public Taxonomy uploadLocal(String externalLocalPath) throws UploadException, ZipExtractFileException,
            TaxonomyVersionExistsException, WrongTaxonomyPackageException {
        // Only the base name of the source path is kept: /tmp/a/tax.zip is stored as tax.zip under
        // the store directory, replacing any file of that name.
        String fileName = FilenameUtils.getName(externalLocalPath);
        String filePathInternal = FileUtils.relativePathToAbsolute(configProperties.getTaxonomyStorePath()
                + File.separator + fileName);
        try {
            org.apache.commons.io.FileUtils.copyFile(new File(externalLocalPath), new File(filePathInternal));
            // The copy is made before the package is read and checked, so a package rejected here
            // keeps its copy in the store.
            Taxonomy created = processLoadedTaxonomy(filePathInternal);
            return created;
        } catch (IOException e) {
            throw new UploadException();
        } catch (TaxonomyEntryPointsNotFoundException e) {
            throw new WrongTaxonomyPackageException();
        } catch (TaxonomyPackageXmlNotFoundException e) {
            throw new WrongTaxonomyPackageException();
        }
    }

    void restoreFromFiles() {
        String filePath = FileUtils.relativePathToAbsolute(configProperties.getTaxonomyStorePath());
        File taxPath = new File(filePath);
        // listFiles returns null when the directory cannot be read, which this check guards
        // against before looping.
        if (taxPath.exists() && taxPath.isDirectory() && taxPath.listFiles() != null) {
            for (File file : taxPath.listFiles()) {
                String fileName = FilenameUtils.getName(file.getName());
                // The path is rebuilt from the configured store path and the name, matching how
                // uploadLocal builds it.
                String filePathInternal = FileUtils.relativePathToAbsolute(configProperties.getTaxonomyStorePath()
                		+ File.separator + fileName);
                try {
                    processLoadedTaxonomy(filePathInternal);
                } catch (Exception e) {
                    log.error("restoreFromFiles", e);
                }
            }
        }
    }

    @Override
    public Taxonomy processLoadedTaxonomy(String filePathInternal) throws TaxonomyPackageXmlNotFoundException,
            TaxonomyEntryPointsNotFoundException, ZipExtractFileException, TaxonomyVersionExistsException,
            WrongTaxonomyPackageException{
        String fileName = FilenameUtils.getName(filePathInternal);
        Taxonomy taxonomy = new Taxonomy();
        taxonomy.setFileName(fileName);
        taxonomy.setFilePath(filePathInternal);
        taxonomy.setUploadTime(new Date());

        // Fills the record from the package contents, including the version that the duplicate
        // check below depends on.
        TaxonomyPackageReader.fillTaxonomyData(taxonomy);

        String taxonomyVersion = taxonomy.getTaxonomyPackageVersion();
        Taxonomy existingTaxonomy = findByVersionSafe(taxonomyVersion);
        // A duplicate version stops here before anything is saved, leaving the file in place.
        if (existingTaxonomy != null) {
            throw new TaxonomyVersionExistsException();
        }
        return taxonomyCrudService.create(taxonomy);
    }

    @Override
    public byte[] download(Long id) throws NotFoundException, DownloadException {
        Taxonomy xbrlReport = find(id);
        // The whole file is read into memory, and try-with-resources closes the stream on success
        // or failure.
        try (FileInputStream inputStream = new FileInputStream(xbrlReport.getFilePath())) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new DownloadException();
        }
    }

    @Override
    public Taxonomy findLastTaxonomy() throws NotFoundException {
        return taxonomyCrudService.findLastTaxonomy();
    }
}
