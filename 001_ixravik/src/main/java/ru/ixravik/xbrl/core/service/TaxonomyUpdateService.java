/*
 * Declares operations for fetching taxonomy packages over HTTP, listing the taxonomy descriptions
 * a server offers and reading or saving update settings. Implementations supply the behaviour, and
 * callers must handle the checked exceptions each method declares.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;
import java.util.Map;

import ru.ixravik.xbrl.core.exception.IncorrectTaxonomyUpdateUrl;
import ru.ixravik.xbrl.core.exception.ServerUnavailableException;
import ru.ixravik.xbrl.core.exception.TaxonomyHashCheckingFailedException;
import ru.ixravik.xbrl.core.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.TaxonomyDescription;

/**
 * Operations for loading taxonomy packages from a URL and for the related update settings.
 */
public interface TaxonomyUpdateService {

    /**
     * Besides the errors of a local upload, this can fail with
     * TaxonomyHashCheckingFailedException.
     */
    Taxonomy uploadTaxonomyFromHttp(String urlString) throws UploadException, ZipExtractFileException,
            TaxonomyVersionExistsException, WrongTaxonomyPackageException, TaxonomyHashCheckingFailedException;

    /**
     * Both URL-related failures are checked, so a bad address and an unreachable server reach the
     * caller as distinct exceptions.
     */
    List<TaxonomyDescription> getTaxonomyDescriptions(boolean lastOnly, String url)
            throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException;

    /**
     * The result is a boxed Boolean, so unboxing a null result would throw NullPointerException.
     */
    Boolean hasNewActual() throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException;

    Boolean getLastActionCancelled();

    void setLastActionCancelled(Boolean lastActionCancelled);

    String getTaxonomyUpdateUrl(String url);

    /**
     * Saving can reject the given URL with IncorrectTaxonomyUpdateUrl.
     */
    void saveTaxonomyFormSettings(String taxonomyUrl, Boolean updateEnabled) throws IncorrectTaxonomyUpdateUrl;

    /**
     * Values are typed Object, so callers must cast each entry to its expected type.
     */
    Map<String, Object> getTaxonomyParams();

}
