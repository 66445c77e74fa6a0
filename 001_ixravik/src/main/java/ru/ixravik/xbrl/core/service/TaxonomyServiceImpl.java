/*
 * Spring service that keeps taxonomy package files on disk and their records in storage, handing
 * persistence to TaxonomyCrudService, templates to TemplateService and metadata records to
 * MetadataPackService. An upload first puts the file into the configured taxonomy storage
 * directory under its base name. processLoadedTaxonomy then reads the package data and saves the
 * record, reusing the id of a stored taxonomy with the same version. A MetadataPack is then
 * created or updated for the result. Deletion removes the file, the record and the metadata pack
 * in that order, and setCurrent clears the current flag on other taxonomies before setting it on
 * the chosen one.
 */
package ru.ixravik.xbrl.core.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.model.converterDTO.TaxonomyDtoConverter;
import ru.ixravik.delta.pped.model.dto.DtoTaxonomy;
import ru.ixravik.delta.pped.model.dto.MetadataPack;
import ru.ixravik.delta.pped.service.MetadataPackService;
import ru.ixravik.xbrl.core.exception.DownloadException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyEntryPointsNotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyPackageXmlNotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.dto.TaxonomyWithTemplates;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.internal.TaxonomyCrudService;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.TaxonomyPackageReader;
import ru.ixravik.xbrl.core.utils.FileUtils;

@Service
public class TaxonomyServiceImpl implements TaxonomyService {

  private static final Logger log = LoggerFactory.getLogger(TaxonomyServiceImpl.class);

  @Autowired
  private TaxonomyCrudService taxonomyCrudService;

  @Autowired
  private TaxonomyDtoConverter dtoConverter;

  @Autowired
  TemplateService templateService;

  @Autowired
  MetadataPackService metadataPackService;

  /**
   * Set through setter injection; supplies the storage directory that both uploadLocal variants
   * write into.
   */
  private PpedProperties ppedProperties;

  @Autowired
  public void setPpedProperties(PpedProperties ppedProperties) {
    this.ppedProperties = ppedProperties;
  }

  @Override
  public List<DtoTaxonomy> list() {
    List<DtoTaxonomy> dtoTaxonomyList = new ArrayList<>();
    // On any exception the message goes to standard output and the list built so far is returned,
    // so a caller may get a partial or empty list instead of an error.
    try {
      for (Taxonomy taxonomy : taxonomyCrudService.list()) {
        dtoTaxonomyList.add(dtoConverter.toDto(taxonomy));
      }
    }
    catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
    return dtoTaxonomyList;
  }

    /**
     * Not part of the interface; returns entities without DTO conversion and is what setCurrent
     * iterates over.
     */
    public List<Taxonomy> listT() {
      return taxonomyCrudService.list();
    }

  @Override
  public Taxonomy find(Long id) throws NotFoundException {
    return taxonomyCrudService.find(id);
  }

  @Override
  public TaxonomyWithTemplates findWithTemplates(Taxonomy taxonomy) {
    TaxonomyWithTemplates taxonomyWithTemplates = new TaxonomyWithTemplates(taxonomy);
    // Templates are matched by package version, not by id, and sorted ascending by entry point;
    // Comparator.comparing throws NullPointerException if a template has a null entry point.
    List<Template> templateList = templateService.listByTaxonomyVersion(taxonomy.getTaxonomyPackageVersion())
            .stream().sorted(Comparator.comparing(Template::getEntryPoint))
            .collect(Collectors.toList());
    taxonomyWithTemplates.setTemplates(templateList);
    return taxonomyWithTemplates;
  }

  @Override
  public Taxonomy findByVersion(String taxonomyVersion) throws NotFoundException {
    return taxonomyCrudService.findByVersion(taxonomyVersion);
  }

  @Override
  public Taxonomy findByVersionSafe(String taxonomyVersion) {
    return taxonomyCrudService.findByVersionSafe(taxonomyVersion);
  }

  @Override
  public List<TaxonomyWithTemplates> findAllWithTemplates() {
    // Runs one template query per stored taxonomy.
    return taxonomyCrudService.list().stream()
        .map(this::findWithTemplates)
        .collect(Collectors.toList());
  }

  @Override
  public void deleteWithFile(Long id) throws NotFoundException, IOException {
    // поиск таксономии с данным идентификатором
    Taxonomy taxonomy = find(id);
    // удаление файла
    FileUtils.deleteFile(taxonomy.getFilePath());
    // удаление записи в БД
    taxonomyCrudService.delete(taxonomy.getId());
    // Runs only after the file and record deletions succeed, so an IOException from deleteFile
    // leaves both the record and the metadata pack in place.
    metadataPackService.deleteByDataId(id);
  }

  @Override
  public Taxonomy uploadLocal(String externalLocalPath) throws UploadException, ZipExtractFileException,
      TaxonomyVersionExistsException, WrongTaxonomyPackageException
  {
    // Only the base name is kept, e.g. "/tmp/in/tax.zip" becomes "tax.zip" in the storage
    // directory, so a later upload with the same name overwrites the stored file.
    String fileName = FilenameUtils.getName(externalLocalPath);
    String filePathInternal = FileUtils.relativePathToAbsolute(Paths.get(ppedProperties.getStorage().getTaxonomyStorage(), fileName).toString());
    try {
      // The copy must exist before processing, because processLoadedTaxonomy works from the
      // internal path.
      org.apache.commons.io.FileUtils.copyFile(new File(externalLocalPath), new File(filePathInternal));
      Taxonomy created = processLoadedTaxonomy(filePathInternal);
      // The pack records the created taxonomy's id, file name and package version.
      metadataPackService.createOrUpdate(new MetadataPack("null", created.getId(), created.getFileName(),
          "metadata", created.getTaxonomyPackageVersion()));
      return created;
    } catch (IOException e) {
      throw new UploadException();
    } catch (TaxonomyEntryPointsNotFoundException e) {
      throw new WrongTaxonomyPackageException();
    } catch (TaxonomyPackageXmlNotFoundException e) {
      throw new WrongTaxonomyPackageException();
    }
  }


  @Override
  public Taxonomy uploadLocal(MultipartFile file) throws UploadException, ZipExtractFileException,
      TaxonomyVersionExistsException, WrongTaxonomyPackageException
  {
    // Builds the storage path the same way as the path variant, from the base of the
    // client-supplied file name.
    String filePathInternal = FileUtils.relativePathToAbsolute(Paths.get(ppedProperties.getStorage().getTaxonomyStorage(), FilenameUtils.getName(file.getOriginalFilename())).toString());
    try {
      // Files.newOutputStream creates the file or truncates an existing one of that name.
      try (OutputStream os = Files.newOutputStream(Paths.get(filePathInternal))) {
        // The whole upload is held in memory as one byte array before it is written.
        os.write(file.getBytes());
        Taxonomy created = processLoadedTaxonomy(filePathInternal);
        os.close();
        metadataPackService.createOrUpdate(new MetadataPack("null", created.getId(), created.getFileName(),
            "metadata", created.getTaxonomyPackageVersion()));
        return created;
      }
    } catch (IOException e) {
      throw new UploadException();
    } catch (TaxonomyEntryPointsNotFoundException e) {
      throw new WrongTaxonomyPackageException();
    } catch (TaxonomyPackageXmlNotFoundException e) {
      throw new WrongTaxonomyPackageException();
    }
  }


  @Override
  public Taxonomy processLoadedTaxonomy(String filePathInternal)
      throws TaxonomyPackageXmlNotFoundException, TaxonomyEntryPointsNotFoundException, ZipExtractFileException,
      TaxonomyVersionExistsException, WrongTaxonomyPackageException
  {
    String fileName = FilenameUtils.getName(filePathInternal);
    Taxonomy taxonomy = new Taxonomy();
    taxonomy.setFileName(fileName);
    taxonomy.setFilePath(filePathInternal);
    taxonomy.setUploadTime(new Date());

    // The reader fills in the package data, and the version read on the next line comes from what
    // it set.
    TaxonomyPackageReader.fillTaxonomyData(taxonomy);

    String taxonomyVersion = taxonomy.getTaxonomyPackageVersion();

    // A null result means no stored taxonomy has this version, so the record is saved with no id
    // carried over.
    Taxonomy existingTaxonomy = findByVersionSafe(taxonomyVersion);

    if (existingTaxonomy != null) {
      // таксономия той же версии перезаписывается под прежним идентификатором
      taxonomy.setId(existingTaxonomy.getId());
      // The old file is removed only when the description version changed and it is not the file
      // just written; a failed deletion is ignored and the upload goes on.
      if (!existingTaxonomy.getDescriptionVersion().equals(taxonomy.getDescriptionVersion())
          && !filePathInternal.equals(existingTaxonomy.getFilePath())) {
        // Example: stored "/s/a.zip" and new "/s/b.zip" with differing description versions delete
        // a.zip; if both paths are the same, the file is kept since it now holds the new content.
        try {
          FileUtils.deleteFile(existingTaxonomy.getFilePath());
        } catch (IOException e) {
        }
      }
    }
    // When a same-version taxonomy was found, create receives it carrying that taxonomy's id.
    return taxonomyCrudService.create(taxonomy);
  }

  @Override
  public byte[] download(Long id) throws NotFoundException, DownloadException {
    Taxonomy xbrlReport = find(id);
    // Reads the whole file into memory; any I/O failure, including a missing file, is reported as
    // DownloadException.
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

  @Override
  public void setCurrent(Long id) throws NotFoundException {
    // An unknown id throws here, before any flag is changed.
    Taxonomy newCurrent = find(id);
    //находим все текущие и со старыми апдейтим на false
    for (Taxonomy t : listT())
      if (!t.getId().equals(newCurrent.getId()) && Boolean.TRUE.equals(t.getCurrent())) {
        t.setCurrent(Boolean.FALSE);
        taxonomyCrudService.update(t);
      }
    newCurrent.setCurrent(Boolean.TRUE);
    // The chosen taxonomy is saved even if it was already current.
    taxonomyCrudService.update(newCurrent);
  }

  @Override
  public Taxonomy getCurrent() throws NotFoundException {
    return taxonomyCrudService.getCurrent();
  }
}
