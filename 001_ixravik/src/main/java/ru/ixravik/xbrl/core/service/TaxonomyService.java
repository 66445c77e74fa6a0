/*
 * Declares the taxonomy operations offered to the rest of the program: listing stored taxonomies,
 * finding one by id or package version, uploading a package from a server path or an HTTP
 * multipart file, turning an already stored file into a saved record, downloading the stored
 * bytes, and marking one taxonomy as current. The upload methods report a bad package as
 * WrongTaxonomyPackageException, while processLoadedTaxonomy exposes the finer package exceptions.
 */
package ru.ixravik.xbrl.core.service;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.model.dto.DtoTaxonomy;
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

public interface TaxonomyService {
  List<DtoTaxonomy> list();
  Taxonomy find(Long id) throws NotFoundException;
  Taxonomy findByVersion(String taxonomyVersion) throws NotFoundException;
  /**
   * Unlike findByVersion, this variant signals a missing version by returning null instead of
   * throwing, which callers check directly.
   */
  Taxonomy findByVersionSafe(String taxonomyVersion);
  List<TaxonomyWithTemplates> findAllWithTemplates();
  TaxonomyWithTemplates findWithTemplates(Taxonomy taxonomy);
  void deleteWithFile(Long id) throws NotFoundException, IOException;
  Taxonomy uploadLocal(String externalLocalPath) throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException;
  Taxonomy uploadLocal(MultipartFile file) throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException;
  /**
   * Expects the file to be in taxonomy storage already; the upload methods call it after writing
   * their copy there.
   */
  Taxonomy processLoadedTaxonomy(String filePathInternal) throws TaxonomyPackageXmlNotFoundException, TaxonomyEntryPointsNotFoundException, ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException;
  byte[] download(Long id) throws NotFoundException, DownloadException;
  Taxonomy findLastTaxonomy() throws NotFoundException;
  void setCurrent(Long id) throws NotFoundException;
  Taxonomy getCurrent() throws NotFoundException;
}
