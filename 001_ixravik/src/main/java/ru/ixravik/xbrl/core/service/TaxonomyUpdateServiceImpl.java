/*
 * Downloads XBRL taxonomy packages over HTTP, checks them against a server-published MD5 and hands
 * them to the taxonomy service for loading. It also keeps the update-resource address and
 * auto-update flag as stored parameters, and merges the server's Update.xml listing with the
 * taxonomies already loaded. A single volatile cancel flag is shared between calls: one request
 * sets it, and a running download polls it between steps and after every written chunk. On
 * cancellation the partly downloaded file is deleted and the flag is reset. Download progress is
 * pushed to clients as STOMP notifications in whole-megabyte steps.
 */
package ru.ixravik.xbrl.core.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.ActionCancelledException;
import ru.ixravik.xbrl.core.exception.IncorrectTaxonomyUpdateUrl;
import ru.ixravik.xbrl.core.exception.ServerUnavailableException;
import ru.ixravik.xbrl.core.exception.TaxonomyEntryPointsNotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyHashCheckingFailedException;
import ru.ixravik.xbrl.core.exception.TaxonomyPackageXmlNotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model_main.Parameter;
import ru.ixravik.xbrl.core.model_main.ParameterName;
import ru.ixravik.xbrl.core.model_main.ParameterType;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.system.ParameterService;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.TaxonomyDescription;
import ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.TaxonomyDescriptions;
import ru.ixravik.xbrl.core.utils.FileUtils;

@Service
public class TaxonomyUpdateServiceImpl implements TaxonomyUpdateService{

    private static final Logger log = LoggerFactory.getLogger(TaxonomyUpdateServiceImpl.class);

    /**
     * Injected through the setter below; only its taxonomy storage path is read, to choose where
     * downloaded archives are written.
     */
    private PpedProperties ppedProperties;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    @Autowired
    private TaxonomyServiceImpl taxonomyService;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private  ParameterService parameterService;

    @Override
    public String getTaxonomyUpdateUrl(String newTaxonomyUpdateUrl) {
        if (newTaxonomyUpdateUrl != null) {
            return newTaxonomyUpdateUrl;
        }
        Parameter parameter = parameterService.getParameter(ParameterName.TAXONOMY_UPDATE_RESOURCE_URL);
        return parameter != null ? parameter.getValue() : "";
    }

    /**
     * Rejects any URL that contains one fixed host string, compared in lower case; every other URL
     * is allowed.
     */
    private boolean isCorrectURL(String url){
        if (url.toLowerCase().contains("legacy-taxonomy-mirror.example")) return false;
        return true;
    }

    @Override
    public void saveTaxonomyFormSettings(String taxonomyUrl, Boolean taxonomyAutoUpdate) throws IncorrectTaxonomyUpdateUrl {
        checkUrl(taxonomyUrl);
        if (isCorrectURL(taxonomyUrl))
            parameterService.saveParameter(ParameterName.TAXONOMY_UPDATE_RESOURCE_URL, taxonomyUrl, ParameterType.STRING);
        parameterService.saveParameter(ParameterName.TAXONOMY_AUTO_UPDATE, taxonomyAutoUpdate.toString(), ParameterType.BOOLEAN);
    }

    /**
     * Список параметров для таксономии
     * @return
     */
    @Override
    public Map<String, Object> getTaxonomyParams() {
        // Builds one map entry per stored parameter, keyed by the enum constant name. BOOLEAN
        // parameters become Boolean objects and all others stay as strings.
        Map<String, Object> map = new HashedMap<>();
        List<Parameter> parameters = parameterService.getParameters();
        parameters.forEach(parameter -> {
           map.put(parameter.getName().name(),
               parameter.getType().equals(ParameterType.BOOLEAN) ?
               Boolean.valueOf(parameter.getValue()) :
               parameter.getValue())  ;
        });
        //Недопустимый адрес заменяется адресом по умолчанию
        if (map.get(ParameterName.TAXONOMY_UPDATE_RESOURCE_URL.name()) != null){
            // The lower-cased copy is used only for logging and the check. A disallowed stored
            // address is replaced in the returned map by a fixed default address, while the stored
            // parameter stays unchanged.
            String url = (String)map.get(ParameterName.TAXONOMY_UPDATE_RESOURCE_URL.name());
            url = url.toLowerCase();
            log.info("url=" + url);
            if (!isCorrectURL(url)) {
                map.put(ParameterName.TAXONOMY_UPDATE_RESOURCE_URL.name(), "https://xbrl.ru/personal/anketaredaktorXBRL/taxonomies/");
            }
        }
        return map;
    }

    /**
     * Appends "Update.xml" to the effective base address, so a base ending in "/taxonomies/"
     * yields ".../taxonomies/Update.xml".
     */
    public String getTaxonomyUpdateResourceUrl(String newTaxonomyUpdateUrl) {
        String fileName = "Update.xml";
        String currentTaxonomyUpdateUrl = getTaxonomyUpdateUrl(newTaxonomyUpdateUrl);
        return UriComponentsBuilder.fromUriString(currentTaxonomyUpdateUrl)
                .path(fileName).build().toUriString();
    }

    @Override
    public Taxonomy uploadTaxonomyFromHttp(String taxonomyPackageUrl) throws UploadException,
            ZipExtractFileException, TaxonomyVersionExistsException, WrongTaxonomyPackageException, TaxonomyHashCheckingFailedException {
        //Формируем адрес таксономии на промежуточном ресурсе
        if (!taxonomyPackageUrl.startsWith("http://") && !taxonomyPackageUrl.startsWith("https://")) {
            String updateXmlUrl = getTaxonomyUpdateResourceUrl(null);
            taxonomyPackageUrl = getTaxonomyPathOnHttpResource(updateXmlUrl, taxonomyPackageUrl);
        }
        // The flag is checked between each slow step. cancelUploadTaxonomyProcess resets the flag
        // and throws ActionCancelledException, which ends the upload at that point.
        if (isLastActionCancelled)
            cancelUploadTaxonomyProcess();
        RestTemplate restTemplate = new RestTemplate();
        URL url = null;
        try {
            url = new URL(taxonomyPackageUrl);
        } catch (MalformedURLException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        }
        if (isLastActionCancelled)
            cancelUploadTaxonomyProcess();

        //Получаем md5-код архива с сервера
        String md5 = restTemplate.getForObject(StringUtils.replace(url.toString(), ".zip", ".md5"), String.class);
        String fileName = FilenameUtils.getName(url.getPath());
        String taxonomyStore = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getTaxonomyStorage());
        // The target file is named after the last path segment of the archive URL, so a repeated
        // download of the same name overwrites the earlier file.
        String filePathInternal = FilenameUtils.concat(taxonomyStore, fileName);
        if (isLastActionCancelled)
            cancelUploadTaxonomyProcess();
        try {
            // Connect and read timeouts are both 60 000 ms.
            copyURLToFile(url, new File(filePathInternal), 1000*60, 1000*60);
        } catch (ActionCancelledException e){
            if (!new File(filePathInternal).delete())
                log.info("Файл таксономии: " + new File(filePathInternal).getAbsolutePath() + " " +
                    "не может быть удален после ошибки загрузки или прерывания процесса.");
            throw new ActionCancelledException();
        } catch (IOException | RuntimeException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new TaxonomyHashCheckingFailedException();
        }
        if (isLastActionCancelled)
            cancelUploadTaxonomyProcess();
        File file = new File(filePathInternal);
        if (file.exists() && !file.isDirectory()) {
            try {
                try (InputStream is = new FileInputStream(filePathInternal)) {
                    String digest = DigestUtils.md5Hex(is);
                    if (isLastActionCancelled)
                        cancelUploadTaxonomyProcess();
                    // Both sides are trimmed, because the server's .md5 body may carry a newline.
                    // StringUtils.equals treats a null checksum as unequal to any computed digest.
                    if (!StringUtils.equals(StringUtils.trim(md5), StringUtils.trim(digest))) {
                        log.warn("MD5 checksum for server taxonomy zip (" + md5 + ") does not equal " +
                                "md5 for downloaded taxonomy zip (" + digest + ").");
                        throw new TaxonomyHashCheckingFailedException();
                    }
                    if (isLastActionCancelled)
                        cancelUploadTaxonomyProcess();
                    // The taxonomy is loaded only after the checksum matches. Any exception raised
                    // while loading falls into the catch clauses below.
                    return taxonomyService.processLoadedTaxonomy(filePathInternal);
                }
            } catch (ActionCancelledException e){
                // This mirrors the download branch: on cancellation during hashing or loading, the
                // archive is deleted and the cancellation is rethrown.
                if (!file.delete())
                    log.info("Файл таксономии: " + file.getAbsolutePath() + " " +
                        "не может быть удален после ошибки загрузки или прерывания процесса.");
                throw new ActionCancelledException();
            } catch (IOException | RuntimeException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                throw new TaxonomyHashCheckingFailedException();
            } catch (TaxonomyEntryPointsNotFoundException | TaxonomyPackageXmlNotFoundException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                throw new UploadException();
            }
        } else {
            log.warn("Скачивание таксономии с сервера. Отсутствует файл в результате завершения скачивания - "+ filePathInternal);
            throw new TaxonomyHashCheckingFailedException();
        }
    }



    /**
     * Получает список таксономий на сервере (если checkUpdates = true) и указывает,
     * какие уже загружены в беку
     * @param checkUpdates - необходимость проверки обновлений
     * @param taxonomyUpdateUrl - url для проверки
     * @return
     * @throws IncorrectTaxonomyUpdateUrl
     * @throws ServerUnavailableException
     */
    @Override
    public List<TaxonomyDescription> getTaxonomyDescriptions(boolean checkUpdates, String taxonomyUpdateUrl)
            throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException {
        // A null address skips validation here and resolves to the stored parameter inside
        // getTaxonomyUpdateResourceUrl.
        checkUrl(taxonomyUpdateUrl);

        String updateXmlUrl = getTaxonomyUpdateResourceUrl(taxonomyUpdateUrl);
        // With checkUpdates false no server request is made, and the loaded taxonomies are merged
        // into a freshly built TaxonomyDescriptions.
        TaxonomyDescriptions taxonomyDescriptions = checkUpdates ? loadUpdateXml(updateXmlUrl)
                : new TaxonomyDescriptions();
        List<Taxonomy> loadedTaxonomies = taxonomyService.listT();

        List<TaxonomyDescription> descriptions = taxonomyDescriptions.getDescriptions();
        // Matches by description version, using the first server entry with an equal version. A
        // match is marked loaded and given the local id and package version. A loaded taxonomy
        // missing from the server list is appended as its own description, so the result can be
        // longer than Update.xml.
        for (Taxonomy loadedTaxonomy : loadedTaxonomies) {
            String loadedTaxonomyVersion = loadedTaxonomy.getDescriptionVersion();

            Optional<TaxonomyDescription> existingDescr = descriptions.stream()
                    .filter(descr -> descr.getVersion().equals(loadedTaxonomyVersion))
                    .findFirst();
            if (existingDescr.isPresent()) {
                TaxonomyDescription description = existingDescr.get();
                description.setLoaded(Boolean.TRUE);
                description.setId(loadedTaxonomy.getId());
                description.setTaxonomyPackageVersion(loadedTaxonomy.getTaxonomyPackageVersion());
            } else {
                descriptions.add(new TaxonomyDescription(loadedTaxonomy));
            }
        }
        return descriptions;
    }

    /**
     * Проверка, что адрес корректный
     * @param taxonomyUpdateUrl
     * @throws IncorrectTaxonomyUpdateUrl
     */
    private void checkUrl(String taxonomyUpdateUrl) throws IncorrectTaxonomyUpdateUrl {
        if (taxonomyUpdateUrl != null) {
            try {
                new URL(taxonomyUpdateUrl);
            } catch (MalformedURLException e) {
                log.error("URL '{}' is incorrect", taxonomyUpdateUrl, e);
                throw new IncorrectTaxonomyUpdateUrl();
            }
        }
    }

    @Override
    public Boolean hasNewActual() throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException {
        boolean checkUpdates = true;
        // Passing null makes the lookup use the stored update address.
        List<TaxonomyDescription> newTaxonomyDescriptions = getTaxonomyDescriptions(checkUpdates, null);
        if (newTaxonomyDescriptions.isEmpty()) {
            log.info("Update.xml is empty");
            return false;
        } else {
            // Reversing the list in place means the last entry flagged actual, in list order, is
            // the one examined. The answer is true only when that entry has not been loaded yet.
            Collections.reverse(newTaxonomyDescriptions);
            Optional<TaxonomyDescription> actual = newTaxonomyDescriptions.stream()
                    .filter(d -> d.getActual() != null && d.getActual())
                    .findFirst();
            if (actual.isPresent()) {
                return !actual.get().isLoaded();
            } else {
                log.error("Missing actual taxonomy in the file Update.xml");
                return false;
            }
        }
    }

    /**
     * Получить список таксономий на сервере (Update.xml)
     * @param url
     * @return
     * @throws ServerUnavailableException
     */
    private TaxonomyDescriptions loadUpdateXml(String url) throws ServerUnavailableException {
        // Any failure of the request or of response mapping becomes ServerUnavailableException.
        // The body is returned as it comes, without a null check.
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<TaxonomyDescriptions> response;
        try {
            response = restTemplate.getForEntity(url, TaxonomyDescriptions.class);
        } catch (Exception e) {
            log.error("Server is not available", e);
            throw new ServerUnavailableException();
        }
        return response.getBody();
    }

    /**
     * Построить адрес зип-архива таксономии в том же каталоге, что и Update.xml
     * @param updateXmlUrl
     * @param taxonomyArchive
     * @return null если не удалось построить правильно url для скачивания таксономии
     */
    public String getTaxonomyPathOnHttpResource(String updateXmlUrl, String taxonomyArchive){
        // /taxonomies/Update.xml
        try {
            // FilenameUtils.getPath drops the leading slash, which PATH_PREFIX restores. Example:
            // "/a/taxonomies/Update.xml" gives "a/taxonomies/", then "/a/taxonomies/" and then
            // "/a/taxonomies". After that "/tax.zip" is appended. For "/Update.xml" the result is
            // "/tax.zip".
            URL u = new URL(updateXmlUrl);
            String PATH_PREFIX = "/";
            // Каталог, в котором лежит Update.xml
            String urlPath = PATH_PREFIX + FilenameUtils.getPath(u.getPath());
            // если путь заканчивается на / то отрезаем
            if (urlPath.endsWith("/")) {
                urlPath = urlPath.substring(0, urlPath.length() - 1);
            }
            String taxonomyPath = urlPath + "/" + taxonomyArchive;
            // Protocol, host and port are taken over from the Update.xml address, where a port of
            // -1 means none. Its query string and fragment are not kept.
            URL res = new URL(u.getProtocol(), u.getHost(), u.getPort(), taxonomyPath);
            return res.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Копирование содержимого по url в файл с заданными таймаутами и уведомлениями о ходе загрузки
     * @param source
     * @param destination
     * @param connectionTimeout
     * @param readTimeout
     * @throws IOException
     */
    private void copyURLToFile(URL source, File destination, int connectionTimeout, int readTimeout) throws IOException {
        URLConnection connection = source.openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);

        int byteInMb = 1048576;
        // Uses integer division. A 2.5 MB archive reports 2, and an unknown length of -1 also
        // reports 0.
        int fileSizeMb = (int)(connection.getContentLengthLong() / byteInMb);

        InputStream input = connection.getInputStream();
        try {
            FileOutputStream output = org.apache.commons.io.FileUtils.openOutputStream(destination);
            try {
                int n = 0;
                int previousUploaded = 0;
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks. Each chunk is written before the cancel check, so a
                // cancelled download leaves a partial file for the caller to delete.
                while(-1 != (n = input.read(buffer))) {
                    //Отображение процесса загрузки
                    output.write(buffer, 0, n);
                    if (isLastActionCancelled)
                        cancelUploadTaxonomyProcess();
                    // Progress is the current file size in whole megabytes, and a notification is
                    // sent only when it changes. A 2.5 MB archive therefore sends exactly two
                    // events, 1/2 and 2/2.
                    int uploaded = (int)(output.getChannel().size()/byteInMb);
                    if (uploaded != previousUploaded){
                        notificationEventService.sendStompMessage(
                                NotificationEventServiceImpl.StompDestination.TAXONOMY,
                                new NotificationEvent("Загрузка данных", uploaded, fileSizeMb));
                        previousUploaded = uploaded;
                    }
                }
                // The explicit close lets a close error propagate as IOException. The quiet close
                // in finally only covers paths that left the loop early.
                output.close();
            } finally {
                IOUtils.closeQuietly(output);
            }
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Volatile so that a set from another request thread is seen by the downloading thread at its
     * next poll.
     */
    private volatile Boolean isLastActionCancelled = false;
    @Override
    public Boolean getLastActionCancelled() {
        return isLastActionCancelled;
    }
    @Override
    public void setLastActionCancelled(Boolean isLastActionCancelled) {
        this.isLastActionCancelled = isLastActionCancelled;
    }
    private void cancelUploadTaxonomyProcess(){
        log.info("Taxonomy downloading cancelled by user");
        // The flag is cleared before the exception is thrown, so the next upload does not start
        // out already cancelled. The CANCEL notification carries an empty event.
        setLastActionCancelled(false);
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL,
                new NotificationEvent());
        throw new ActionCancelledException();
    }

}
