/*
 * Downloads XBRL taxonomy packages over HTTP, checks them against a published MD5 and hands them
 * to TaxonomyService, and lists the available versions from an Update.xml index merged with the
 * taxonomies already loaded. The update resource URL comes from configuration, a stored parameter
 * or a caller-supplied value; getTaxonomyUpdateUrl resolves that choice and the other methods
 * build on it. A shared volatile cancel flag is polled between download steps and after every
 * buffer read. When the flag is seen, cancelUploadTaxonomyProcess resets it, sends a CANCEL
 * notification and throws ActionCancelledException, and the upload deletes any partial file.
 */
package ru.ixravik.xbrl.converter.service;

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

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.IncorrectTaxonomyUpdateUrl;
import ru.ixravik.xbrl.converter.exception.ServerUnavailableException;
import ru.ixravik.xbrl.converter.exception.TaxonomyEntryPointsNotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyHashCheckingFailedException;
import ru.ixravik.xbrl.converter.exception.TaxonomyPackageXmlNotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model_main.Parameter;
import ru.ixravik.xbrl.converter.model_main.ParameterType;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.system.ParameterService;
import ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.data.TaxonomyDescription;
import ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.data.TaxonomyDescriptions;
import ru.ixravik.xbrl.converter.utils.FileUtils;

@Service
public class TaxonomyUpdateServiceImpl implements TaxonomyUpdateService{

	private static final Logger log = LoggerFactory.getLogger(TaxonomyUpdateServiceImpl.class);
	@Autowired
	private ConfigProperties configProperties;
	@Autowired
	private TaxonomyService taxonomyService;
	@Autowired
	private NotificationEventService notificationEventService;
	@Autowired
	private ParameterService parameterService;

	/**
	 * Cancel request flag shared across threads; volatile so a set from another thread is seen by
	 * a download loop already running. It is cleared by cancelUploadTaxonomyProcess as soon as it
	 * is acted on, so one request cancels only one operation.
	 */
	private volatile Boolean isLastActionCancelled = false;

	@Override
	public String getTaxonomyUpdateUrl(String newTaxonomyUpdateUrl) {
		// Resolution order: the configured resource with "/^" stripped, then a stored parameter if
		// it passes isCorrectURL, then a non-empty caller value. The caller value wins and is
		// persisted only if it differs case-insensitively from the current result, so repeating
		// the same URL causes no write.
		String urlPath = configProperties.getTaxonomyHttpResource().replace("/^", "");
		Parameter parameter = parameterService.getParameter("TAXONOMY_UPDATE_RESOURCE_URL");
		if(parameter !=null && isCorrectURL(parameter.getValue())) {
			urlPath = parameter.getValue();
		}
		if (!StringUtils.isEmpty(newTaxonomyUpdateUrl)
				&& !newTaxonomyUpdateUrl.equalsIgnoreCase(urlPath)
		) {
			urlPath=newTaxonomyUpdateUrl;
			parameterService.saveParameter(
					"TAXONOMY_UPDATE_RESOURCE_URL", 
					newTaxonomyUpdateUrl, 
					ParameterType.STRING
					);
		}
		return urlPath;
	}
	
	// URLs on this host are not accepted as an update resource
	private boolean isCorrectURL(String url) {
		return !url.toLowerCase().contains("legacy-mirror.example");
	}

	@Override
	public void saveTaxonomyFormSettings(Boolean taxonomyAutoUpdate) throws IncorrectTaxonomyUpdateUrl {

		parameterService.saveParameter(
				"TAXONOMY_AUTO_UPDATE", 
				taxonomyAutoUpdate.toString(), 
				ParameterType.BOOLEAN
				);

	}

	@Override
	public Map<String, Object> getTaxonomyParams() {
		// Every stored parameter is exposed by name; BOOLEAN-typed values become Boolean objects
		// and all others stay raw strings.
		Map<String, Object> map = new HashedMap();
		List<Parameter> parameters = parameterService.getParameters();
		parameters.forEach(
				parameter -> map.put(
						parameter.getName(), 
						parameter.getType().equals(ParameterType.BOOLEAN) ? Boolean.valueOf(parameter.getValue()) : parameter.getValue()
						)
				);
		// Only the returned map is corrected. A rejected host is replaced by a fixed default URL,
		// while the stored parameter is left unchanged.
		if(map.get("TAXONOMY_UPDATE_RESOURCE_URL")!=null) {
			String url = (String) map.get("TAXONOMY_UPDATE_RESOURCE_URL");
			url = url.toLowerCase();
			log.info("url="+url);
			if(!isCorrectURL(url)) {
				map.put(
						"TAXONOMY_UPDATE_RESOURCE_URL",
						"https://xbrl.ru/personal/anketaredaktorXBRL/taxonomies/"
					);
			}
		}
		return map;
	}

	/**
	 * Appends "Update.xml" to the resolved base URL, for example a base ending in "/taxonomies/"
	 * becomes ".../taxonomies/Update.xml".
	 */
	public String getTaxonomyUpdateResourceUrl(String newTaxonomyUpdateUrl) {
		String fileName = "Update.xml";
		String currentTaxonomyUpdateUrl = getTaxonomyUpdateUrl(newTaxonomyUpdateUrl);

		return UriComponentsBuilder.fromUriString(currentTaxonomyUpdateUrl)
				.path(fileName)
				.build().toUriString();
	}

	@Override
	public Taxonomy uploadTaxonomyFromHttp(String taxonomyPackageUrl)
			throws UploadException, ZipExtractFileException, TaxonomyVersionExistsException,
			WrongTaxonomyPackageException, TaxonomyHashCheckingFailedException {

		// A bare archive name such as "tax.zip" is resolved against the directory that holds
		// Update.xml, using the stored or configured URL only.
		if (!taxonomyPackageUrl.startsWith("http://") && !taxonomyPackageUrl.startsWith("https://")) {

			String updateXmlUrl = getTaxonomyUpdateResourceUrl(null);
			taxonomyPackageUrl = getTaxonomyPathOnHttpResource(updateXmlUrl, taxonomyPackageUrl);
		}

		if (getLastActionCancelled()) { cancelUploadTaxonomyProcess(); }

		RestTemplate restTemplate = new RestTemplate();

		URL url = null;
		try {
			url = new URL(taxonomyPackageUrl);
		} catch (MalformedURLException e) {
			log.error(ExceptionUtils.getStackTrace(e));
			throw new UploadException();
		}

		if (getLastActionCancelled()) { cancelUploadTaxonomyProcess(); }

		// The checksum URL replaces every ".zip" in the whole URL string with ".md5", for example
		// ".../tax.zip" gives ".../tax.md5". It is fetched before the archive.
		String md5 = restTemplate.getForObject(StringUtils.replace(url.toString(), ".zip", ".md5"), String.class);
		String fileName = FilenameUtils.getName(url.getPath());
		String taxonomyStore = FileUtils.relativePathToAbsolute(configProperties.getTaxonomyStorePath());
		String filePathInternal = FilenameUtils.concat(taxonomyStore, fileName);

		if (getLastActionCancelled()) { cancelUploadTaxonomyProcess(); }

		try {
			// Both timeouts are 60000 ms, one minute each for connecting and for each read.
			copyURLToFile(url, new File(filePathInternal), 60000, 60000);
		} catch (ActionCancelledException e) {
			if (!new File(filePathInternal).delete()) {
				log.info("Файл таксономии: " + new File(filePathInternal).getAbsolutePath() + " не может быть удален после ошибки загрузки или прерывания процесса.");
			}
			throw new ActionCancelledException();
		} catch (IOException | RuntimeException e) {
			log.error(ExceptionUtils.getStackTrace(e));
			throw new TaxonomyHashCheckingFailedException();
		}

		if (getLastActionCancelled()) { cancelUploadTaxonomyProcess(); }

		File file = new File(filePathInternal);
		if (file.exists() && !file.isDirectory()) {
			try (InputStream is = new FileInputStream(filePathInternal);) {
				String digest = DigestUtils.md5Hex(is);

				if (getLastActionCancelled()) { cancelUploadTaxonomyProcess(); }

				// Both sides are trimmed, since the .md5 body may carry a trailing newline or
				// spaces.
				if (!StringUtils.equals(StringUtils.trim(md5), StringUtils.trim(digest))) {
					log.warn("MD5 checksum for server taxonomy zip (" + md5 + ") does not equal md5 for downloaded taxonomy zip (" + digest + ").");
					// The stream is closed before deleting, because an open handle can block
					// deletion on some platforms.
					is.close();
					if (!file.delete()) {
						log.info("Файл таксономии: " + file.getAbsolutePath() + " не может быть удален после ошибки загрузки или прерывания процесса.");
					}
					throw new TaxonomyHashCheckingFailedException();
				}

				if (getLastActionCancelled()) { cancelUploadTaxonomyProcess(); }

				return taxonomyService.processLoadedTaxonomy(filePathInternal);
			} catch (ActionCancelledException e) {
				if (!file.delete()) {
					log.info("Файл таксономии: " + file.getAbsolutePath() + " не может быть удален после ошибки загрузки или прерывания процесса.");
				}
				throw new ActionCancelledException();
			} catch (IOException | RuntimeException e) {
				log.error(ExceptionUtils.getStackTrace(e));
				throw new TaxonomyHashCheckingFailedException();
			} catch (TaxonomyEntryPointsNotFoundException | TaxonomyPackageXmlNotFoundException e) {
				log.error(ExceptionUtils.getStackTrace(e));
				throw new UploadException();
			}
		} else {
			log.warn("Скачивание таксономии с сервера. Отсутствует файл в результате завершения скачивания - " + filePathInternal);
			throw new TaxonomyHashCheckingFailedException();
		}
	}

	@Override
	public List<TaxonomyDescription> getTaxonomyDescriptions(boolean checkUpdates, String taxonomyUpdateUrl)
			throws IncorrectTaxonomyUpdateUrl, ServerUnavailableException {

		checkUrl(taxonomyUpdateUrl);
		String updateXmlUrl = getTaxonomyUpdateResourceUrl(taxonomyUpdateUrl);
		// With checkUpdates false no request is made, and only already loaded taxonomies end up in
		// the result.
		TaxonomyDescriptions taxonomyDescriptions = checkUpdates ? loadUpdateXml(updateXmlUrl) : new TaxonomyDescriptions();

		List<Taxonomy> loadedTaxonomies = taxonomyService.list();
		List<TaxonomyDescription> descriptions = taxonomyDescriptions.getDescriptions();

		// Each loaded taxonomy is matched to the first description with the same version. A match
		// is marked loaded and takes the stored id and package version. A loaded taxonomy with no
		// match is appended, so the returned list is the Update.xml list mutated in place plus
		// extra entries.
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

	private void checkUrl(String taxonomyUpdateUrl) throws IncorrectTaxonomyUpdateUrl {
		// Null is allowed and means the stored or configured URL is used instead.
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
		List<TaxonomyDescription> newTaxonomyDescriptions = getTaxonomyDescriptions(checkUpdates, null);

		if (newTaxonomyDescriptions.isEmpty()) {
			log.info("Update.xml is empty");
			return false;
		}

		// Reversing makes findFirst pick the last entry flagged actual in list order. The result
		// is true only when that entry is not yet loaded.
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

	private TaxonomyDescriptions loadUpdateXml(String url) throws ServerUnavailableException {
		RestTemplate restTemplate = new RestTemplate();
		try {
			ResponseEntity<TaxonomyDescriptions> response = restTemplate.getForEntity(url, TaxonomyDescriptions.class);
			TaxonomyDescriptions result = response.getBody();
			// A null body is thrown inside the try, so it is caught below and replaced by a fresh
			// ServerUnavailableException like any other failure.
			if (result == null)
				throw new ServerUnavailableException();
			return result;
		} catch (Exception e) {
			log.error("Server is not available", e);
			throw new ServerUnavailableException();
		}
	}

	public String getTaxonomyPathOnHttpResource(String updateXmlUrl, String taxonomyArchive) {
		try {
			URL u = new URL(updateXmlUrl);
			final String PATH_PREFIX = "/";
			String urlPath = PATH_PREFIX + FilenameUtils.getPath(u.getPath());
			if (urlPath.endsWith("/")) {
				urlPath = urlPath.substring(0, urlPath.length() - 1);
			}
			String taxonomyPath = urlPath + "/" + taxonomyArchive;
			// The port is copied as is; -1 (no explicit port) leaves it out of the rebuilt URL. A
			// malformed input is logged and null is returned.
			URL res = new URL(u.getProtocol(), u.getHost(), u.getPort(), taxonomyPath);
			return res.toString();
		} catch (MalformedURLException e) {
			log.error("", e);
		}
		return null;
	}

	// Downloads the resource, reporting progress in whole megabytes
	private void copyURLToFile(URL source, File destination, int connectionTimeout, int readTimeout) throws IOException {
		URLConnection connection = source.openConnection();
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(readTimeout);

		final int byteInMb = 1048576;
		// Integer division floors the size to whole MiB, for example 3.5 MiB gives 3. An unknown
		// length of -1 also gives 0.
		int fileSizeMb = (int) (connection.getContentLengthLong() / byteInMb);
		InputStream input = connection.getInputStream();

		try {
			FileOutputStream output = org.apache.commons.io.FileUtils.openOutputStream(destination);
			try {
				int n;
				int previousUploaded = 0;
				byte[] buffer = new byte[4096];

				while (-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);

					// Checked after each 4096-byte write, so a cancel stops the loop by throwing,
					// and the caller deletes the file.
					if (getLastActionCancelled()) { cancelUploadTaxonomyProcess(); }

					// The channel size is the number of bytes written so far. A notification goes
					// out only when the whole-MiB count changes, so a 3.5 MiB file reports 1, 2
					// and 3 of 3.
					int uploaded = (int) (output.getChannel().size() / byteInMb);
					if (uploaded != previousUploaded) {
						notificationEventService.sendStompMessage(
								NotificationEventServiceImpl.StompDestination.TAXONOMY,
								new NotificationEvent("Загрузка данных", uploaded, fileSizeMb));
						previousUploaded = uploaded;
					}
				}
				// The explicit close lets a flush failure surface as IOException. The closeQuietly
				// in finally then covers the exception paths, and a second close has no effect.
				output.close();
			} finally {
				IOUtils.closeQuietly(output);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	@Override
	public Boolean getLastActionCancelled() {
		return isLastActionCancelled;
	}

	@Override
	public void setLastActionCancelled(Boolean lastActionCancelled) {
		isLastActionCancelled = lastActionCancelled;
	}

	private void cancelUploadTaxonomyProcess() {
		log.info("Taxonomy downloading cancelled by user");
		// The flag is reset before throwing, so the next upload starts uncancelled even though
		// this call never returns normally.
		setLastActionCancelled(false);
		notificationEventService.sendStompMessage(
				NotificationEventServiceImpl.StompDestination.CANCEL,
				new NotificationEvent());
		throw new ActionCancelledException();
	}

}
