/*
 * Manages print templates: it uploads encrypted template packages holding an xlsx template, a
 * mapping XML and a delta XML, stores them under a generated name in the template storage and
 * records them through TemplateRepository, lists and deletes them, and exports filled xlsx forms
 * and new template packages. An upload runs extractZipFile, processLoadedTemplate,
 * findDuplicateTemplate and saveNewTemplateInternally in that order, working in a temporary
 * directory that is deleted afterwards. Axis helpers such as expandOpenAxis, fillAxisCodes,
 * buildColumnsHierarchy and buildZAxisDataCortege turn mapping aspect data and member hierarchies
 * into header rows, branch codes and z-axis combinations, and the service itself is handed to the
 * form and template writers. Closed dimension members are cached per dimension in
 * closedMemberCache until clearClosedMemberCache is called.
 */
package ru.ixravik.xbrl.core.service.printtemplate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.model.xml.metadata.MetadataInfo;
import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.DeleteTemplateException;
import ru.ixravik.xbrl.core.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.core.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.core.exception.MappingNotFoundException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.core.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.core.model.TemplateMapping;
import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlParameter;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.repository_main.TemplateRepository;
import ru.ixravik.xbrl.core.service.AspectNodeService;
import ru.ixravik.xbrl.core.service.CellEditableCheckerService;
import ru.ixravik.xbrl.core.service.TableLinkBaseDynamicStructureService;
import ru.ixravik.xbrl.core.service.VisibilityControlsService;
import ru.ixravik.xbrl.core.service.XbrlDimensionService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlParameterService;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.core.service.internal.XbrlPackageCrudService;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.MathUtils;
import ru.ixravik.xbrl.core.utils.TemplateUtils;
import ru.ixravik.xbrl.core.utils.ZipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxTemplateFormWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XslxTemplateWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.DeltaXmlParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.DeltaXmlWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.MappingXmlParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.MappingXmlWriter;

/**
 * Every public method runs in a transaction of the cacheTransactionManager; exportTemplate and
 * exportXlsxTemplateFile narrow this to read-only transactions.
 */
@Service
@Transactional(value = "cacheTransactionManager")
public class TemplateServiceImpl implements TemplateService {

	private static final Logger log = LoggerFactory.getLogger(TemplateServiceImpl.class);

	// Пароль архивов пакетов шаблонов.
	private static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";

	@Autowired
	private TemplateRepository templateRepository;
	@Autowired
	private PpedProperties ppedProperties;
	@Autowired
	private XbrlPackageService xbrlPackageService;
	@Autowired
	private XbrlDimensionService xbrlDimensionService;
	@Autowired
	private XbrlFilterOpenAxisService filterOpenAxisService;
	@Autowired
	private EditXbrlService editXbrlService;
	@Autowired
	private TableLinkBaseDynamicStructureService tableLinkBaseDynamicStructureService;
	@Autowired
	private NotificationEventService notificationEventService;
	@Autowired
	private XbrlParameterService parameterService;
	@Autowired
	private AspectNodeService aspectNodeService;
	@Autowired
	private XbrlReportService xbrlReportService;
	@Autowired
	private CellEditableCheckerService cellEditableCheckerService;
	@Autowired
	private XbrlPeriodService xbrlPeriodService;
	@Autowired
	private XbrlPackageCrudService xbrlPackageCrudService;
	@Autowired
	private VisibilityControlsService visibilityControlsService;

	/**
	 * Shared mapper that reads each report role's static structure JSON into
	 * TableLinkBaseStructure; the z-axis label map uses its own ObjectMapper instances.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Closed members per dimension aspect, filled lazily by expandOpenAxis; an aspect with no
	 * members is stored as an empty list, so it is not looked up again. The synchronized wrapper
	 * keeps single get and put calls from concurrent callers from corrupting the map.
	 */
	private Map<String, List<AspectNodeMember>> closedMemberCache = Collections.synchronizedMap(new HashMap<>());


	@Override
	public List<Template> getList() {
		// Returns every stored template in repository order; getSortedList is the grouped and
		// sorted variant.
		return (List<Template>) templateRepository.findAll();
	}

	@Override
	public List<Template> getSortedList() {
		// The last package decides which entry point group comes first and which taxonomy version
		// leads inside each group. It may be null, and then groups follow alphabetical entry point
		// order only.
		XbrlPackage lastPackage = xbrlPackageCrudService.findLastXbrlPackage();
		List<Template> templateList = (List<Template>) templateRepository.findAll();
		return getSortedTemplates(templateList, lastPackage);
	}

	@Override
	public Template find(Long id) throws NotFoundException {
		// An empty result becomes NotFoundException; callers such as delete translate it into
		// their own exceptions.
		return templateRepository.findById(id).orElseThrow(NotFoundException::new);
	}

	@Override
	public void delete(Long id) throws TemplateDoesNotExistException, DeleteTemplateException, IOException {
		Template template;
		try {
			// A missing record is reported as TemplateDoesNotExistException before anything on
			// disk is touched.
			template = find(id);
		} catch (NotFoundException e) {
			log.error("Информация о шаблоне с идентификатором " + id + " не найдена в БД: ", e);
			throw new TemplateDoesNotExistException();
		}

		// The archive is removed before the row, so an IO failure leaves the database record in
		// place and surfaces as DeleteTemplateException carrying the archive path.
		try {
			// Удаление шаблона из внутреннего хранилища.
			removeFromInternalTemplatesDir(template);
			// Удаление записи шаблона из БД.
			templateRepository.deleteById(id);
		} catch (IOException e) {
			log.error("Невозможно удалить шаблон по пути " + getInternalTemplateAbsolutePath(template), e);
			throw new DeleteTemplateException(getInternalTemplateAbsolutePath(template));
		}
	}

	@Override
	public List<Template> listByEntryPoint(String entryPoint) {
		return templateRepository.findAllByEntryPoint(entryPoint);
	}

	/**
	 * Templates of the entry point with the given entry point version; when there are none, those
	 * of the entry point created on the given date.
	 */
	@Override
	public List<Template> listByEntryPointVersion(String entryPoint, Date entryPointDate, String entryPointVersion) {
		List<Template> templates = templateRepository.findAllByEntryPointAndEntryPointVersion(entryPoint, entryPointVersion);
		return templates.isEmpty() ? templateRepository.findAllByEntryPointAndCreateDate(entryPoint, entryPointDate) : templates;
	}

	@Override
	public List<Template> listByTaxonomyVersion(String taxonomyVersion) {
		return templateRepository.findAllByTaxonomyVersion(taxonomyVersion);
	}

	@Override
	public int getNextTemplateVersion(String entryPoint) {
		// Highest existing version for the entry point plus one, or 1 for an entry point with no
		// templates; for example, a top version of 4 gives 5.
		Template template = templateRepository.findTopByEntryPointOrderByVersionDesc(entryPoint);
		if (template != null) {
			return template.getVersion() + 1;
		}
		return 1;
	}

	/**
	 * Saves the received file under its own name in the upload storage and loads it as a local
	 * package; the saved copy is removed afterwards.
	 */
	@Override
	public boolean uploadLocal(MultipartFile file, boolean isUpdate)
			throws UploadException, ZipException, IncorrectTemplateArchiveException, TemplateArchiveEncryptionException,
			IOException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException,
			WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException {
		// FilenameUtils.getName drops any directory part of the client-supplied name, so the copy
		// lands directly in the upload storage. The name itself is kept because extractZipFile
		// checks its Package_ prefix and package extension.
		Path uploadedPath = Paths.get(FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getUploadStorage()),
				FilenameUtils.getName(file.getOriginalFilename()));
		try {
			// Any failure to write the copy is reported as UploadException without the underlying
			// cause.
			file.transferTo(uploadedPath);
		} catch (IOException e) {
			throw new UploadException();
		}
		try {
			return uploadLocal(uploadedPath.toString(), isUpdate, null);
		} finally {
			// The copy is deleted whether loading succeeds, returns false for a duplicate, or
			// throws.
			Files.deleteIfExists(uploadedPath);
		}
	}

	/**
	 * A template from a metadata pack takes the pack's version as its taxonomy description
	 * version.
	 */
	@Override
	public boolean uploadLocal(String localPath, boolean isUpdate, MetadataInfo metadataInfo)
			throws ZipException, IncorrectTemplateArchiveException, TemplateArchiveEncryptionException,
			IOException, MappingNotFoundException, DeltaNotFoundException, TemplateNotFoundException,
			WrongTemplatePackageFilesNumberException, DeltaTagNameNotCorrectException {
		// Validates the package and extracts it into a new temporary directory. The three outcomes
		// below and the content errors caught at the end each delete that directory, either
		// directly or through saveNewTemplateInternally.
		String tempTemplateFilesExtractionDirPath = extractZipFile(localPath);
		try (InputStream mappingInputStream = getMappingInputStream(tempTemplateFilesExtractionDirPath)) {
			try (InputStream deltaInputStream = getDeltaInputStream(tempTemplateFilesExtractionDirPath)) {
				// The template stream is only opened and closed, to prove that exactly one
				// Template_*.xlsx exists before anything is parsed or saved; if there is none,
				// TemplateNotFoundException is thrown.
				try (InputStream templateInputStream = getTemplateInputStream(tempTemplateFilesExtractionDirPath)) {
					// Проверка наличия файла шаблона в пакете.
				}
				// Parses the delta into a new Template and stores the mapping's z-axis labels on
				// it; both streams are consumed here.
				Template template = processLoadedTemplate(mappingInputStream, deltaInputStream);
				// This is set before the duplicate search and the save, so the saved row carries
				// the pack version.
				if (metadataInfo != null) {
					template.setTaxonomyDescriptionVersion(metadataInfo.getVersion());
				}
				// Дубликат - тот же вход, та же версия, та же таксономия, то же имя.
				Template duplicateTemplate = findDuplicateTemplate(template);
				// A duplicate has the same entry point version, entry point, taxonomy version and name. On
				// overwrite, its archive is removed first, and the new record takes the
				// duplicate's id, so save replaces the database row instead of adding one.
				if (duplicateTemplate == null) {
					// Если дубликатов нет, то сохранение.
					templateRepository.save(template);
					// The row is saved before the archive is written; the archive name depends on
					// the template's entry point, version and name, not on its id.
					saveNewTemplateInternally(tempTemplateFilesExtractionDirPath, template);
					return true;
				} else if (!isUpdate) {
					// Дубликаты есть и не следует их перезаписывать.
					// Удаления временную папку с файлами шаблона перед выходом.
					FileUtils.deleteDir(tempTemplateFilesExtractionDirPath);
					// false tells the caller that the template already exists and that nothing was
					// changed.
					return false;
				} else {
					// Если дубликаты есть и следует их перезаписывать.
					// Удаление шаблона из внутреннего хранилища.
					removeFromInternalTemplatesDir(duplicateTemplate);
					// Установка ID шаблона в соответствии с его дубликатом.
					template.setId(duplicateTemplate.getId());
					// Перезапись записи в БД.
					templateRepository.save(template);
					// Сохранение нового шаблона во внутреннем хранилище.
					saveNewTemplateInternally(tempTemplateFilesExtractionDirPath, template);
					return true;
				}
			}
		} catch (DeltaNotFoundException | MappingNotFoundException | TemplateNotFoundException | DeltaTagNameNotCorrectException e) {
			// Only package content errors reach here; the temporary directory is removed and the
			// same exception is rethrown for the caller to report.
			log.error("Ошибка содержимого пакета шаблона: ", e);
			FileUtils.deleteDir(tempTemplateFilesExtractionDirPath);
			throw e;
		}
	}

	@Override
	public Template processLoadedTemplate(InputStream mappingInputStream, InputStream deltaInputStream)
			throws IOException, DeltaNotFoundException, MappingNotFoundException, DeltaTagNameNotCorrectException {
		// The DeltaXmlParser is constructed only for its effect on template and is then discarded;
		// the name check below reads what it set.
		Template template = new Template();

		// Парсинг дельты.
		try (InputStream inputStream = new BufferedInputStream(deltaInputStream)) {
			new DeltaXmlParser(template, inputStream);
			// Blank or whitespace-only names are rejected. This exception is rethrown unchanged by
			// the next catch, while every other failure while reading the delta becomes
			// DeltaNotFoundException.
			if (StringUtils.isBlank(template.getName())) {
				throw new DeltaTagNameNotCorrectException(
						"Имя, указанное в файле дельты, не может быть пустым или состоять только из пробельных символов");
			}
		} catch (DeltaTagNameNotCorrectException e) {
			throw e;
		} catch (Exception e) {
			// The stack trace is logged at info level and is not attached as the cause of the
			// thrown exception.
			log.info(ExceptionUtils.getStackTrace(e));
			throw new DeltaNotFoundException();
		}

		// Парсинг mapping'а.
		TemplateMapping mapping;
		try (InputStream inputStream = new BufferedInputStream(mappingInputStream)) {
			// Any failure while parsing the mapping becomes MappingNotFoundException.
			mapping = new MappingXmlParser().parse(inputStream);
		} catch (Exception e) {
			log.info(ExceptionUtils.getStackTrace(e));
			throw new MappingNotFoundException();
		}
		// Inverts the z-dimension map from code to data into label to code and stores it as
		// pretty-printed JSON, which exportForm and getZAxisTitlesForTemplate read back. For
		// example, code Z2 with label Region gives {"Region" : "Z2"}; when two codes share a
		// label, the one visited later wins.
		Map<String, String> zAxisLabelCodeMap = new HashMap<>();
		mapping.getZDimensions().forEach((code, data) -> zAxisLabelCodeMap.put(data.getLabel(), code));
		template.setZAxisLabelCodeMap(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(zAxisLabelCodeMap));
		return template;
	}

	/**
	 * A stored string value takes precedence over the formatted date value; a parameter with
	 * neither maps to "".
	 */
	@Override
	public Map<String, String> prepareParameterMap() {
		// An immutable empty map is returned when there are no parameters.
		List<XbrlParameter> parameterList = parameterService.findAll();
		if (CollectionUtils.isEmpty(parameterList)) {
			return Collections.emptyMap();
		}
		// Keys are qNames; when two parameters share a qName, the later one's value is kept, so
		// Collectors.toMap does not throw. The "" fallback also keeps toMap from rejecting a null
		// value.
		return parameterList.stream()
				.collect(Collectors.toMap(XbrlParameter::getQName,
						p -> p.getStringValue() != null ? p.getStringValue() : p.getValue() != null ? PeriodDates.formatDate(p.getValue()) : "",
						(value1, value2) -> value2));
	}

	/**
	 * Returns the path of the written xlsx form.
	 */
	@Override
	public String exportForm(Long templateId, String localPath, boolean multipleFiles, String mainZDim, boolean allowOverwriteFile)
			throws IOException, NotFoundException, XMLStreamException, FileAlreadyExistsException,
			WriteFileException, RewritableFileOpenException, ZipException, TemplateArchiveEncryptionException,
			IncorrectTemplateArchiveException, TemplateNotFoundException {

		// An unknown id throws NotFoundException before any file is touched.
		Template template = find(templateId);

		// Проверка на корректность архива шаблона.
		ZipFile zipFile = new ZipFile(getInternalTemplateAbsolutePath(template));
		try {
			if (!zipFile.isEncrypted()) {
				throw new TemplateArchiveEncryptionException();
			}
		} catch (ZipException e) {
			throw new IncorrectTemplateArchiveException();
		}
		// Extracts with the package password into a fresh temporary directory, which the finally
		// block below removes once the writer has run.
		zipFile.setPassword(ZipUtils.encodePassword(ZIP_PASSWORD));
		String extractPath = TemplateUtils.getTempDirPath();
		zipFile.extractAll(extractPath);

		// Парсинг mapping'а.
		TemplateMapping mapping;
		// Here a mapping that cannot be found or parsed is reported as
		// TemplateArchiveEncryptionException, not as MappingNotFoundException as on upload.
		try (InputStream inputStream = new BufferedInputStream(getMappingInputStream(extractPath))) {
			mapping = new MappingXmlParser().parse(inputStream);
		} catch (Exception e) {
			throw new TemplateArchiveEncryptionException();
		}

		Map<String, AspectData> zAxisStructure = mapping.getZDimensions();
		// mainZDim is a z-axis label. It is turned into a code through the template's stored
		// label-to-code JSON and then into the mapping's AspectData; an unknown label gives null
		// here and an empty member map.
		AspectData mainZDimData = zAxisStructure.get(getZAxisLabelCodeMap(template).get(mainZDim));
		Map<AspectData, Map<String, String>> dimMembersMap = mainZDimData != null
				? fillDimensionValues(Collections.singletonList(mainZDimData)) : new HashMap<>();
		// When no combination comes back, one empty combination is added so the writer still has
		// one form to produce.
		List<List<AspectData>> mainZDimValues = buildZAxisDataCortege(dimMembersMap);

		if (CollectionUtils.isEmpty(mainZDimValues)) {
			mainZDimValues.add(Collections.emptyList());
		}

		// The last package supplies the report used for period formula values and enumerations;
		// the writer also receives that package's getOgrn value and report.
		XbrlReport xbrlReport = xbrlPackageService.findLastPackage().getXbrlReport();

		XlsxTemplateFormWriter writer;
		// Everything the writer needs goes to its constructor, and the extracted files are deleted
		// as soon as it returns, so the form is written during construction; only its output path
		// is read afterwards. Its progress events go to the EXPORT STOMP destination.
		try (InputStream templateInputStream = getTemplateInputStream(extractPath)) {
			writer = new XlsxTemplateFormWriter(templateInputStream, localPath, multipleFiles, mainZDimValues,
				xbrlPackageService.findLastPackage().getOgrn(), template, mapping, editXbrlService,
				visibilityControlsService, ppedProperties,
				xbrlPackageService.findLastPackage().getXbrlReport(), this,
				prepareCurrentStatePeriodFormulaValue(mapping, xbrlReport),
				prepareEnumerations(xbrlReport),
				expandHeader(mapping.getRolesAspectData()),
				notificationEvent -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, notificationEvent),
				allowOverwriteFile);
		} finally {
			FileUtils.deleteDir(extractPath);
		}
		return writer.getFilePath();
	}

	/**
	 * Name of the printed form of the last package in the given format ("xlsx", "docx"), or null
	 * without a package.
	 */
	@Override
	public String getPrintedFormNameForLastPackage(String format) {
		XbrlPackage lastPackage = xbrlPackageService.findLastPackage();
		return lastPackage == null ? null : TemplateUtils.getPrintedFileNameFromPackageFileName(lastPackage.getName(), format);
	}

	/**
	 * Time the printed form of the last package was last written, or null when there is none.
	 */
	@Override
	public String getPrintedFormDateTime(String format) {
		// The form is looked up in the xbrl storage under the name derived from the last package.
		String printedFormName = getPrintedFormNameForLastPackage(format);
		if (StringUtils.isEmpty(printedFormName)) {
			return null;
		}
		File printedForm = new File(ppedProperties.getStorage().getXbrlStorage(), printedFormName);
		// The modification time is formatted as dd.MM.yyyy HH:mm:ss in the JVM's default time
		// zone; a missing file gives null.
		return printedForm.exists() ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(printedForm.lastModified())) : null;
	}

	@Override
	public boolean isBelong(List<AspectData> general, List<AspectData> part, boolean includeValue) {
		// True when every element of part has a matching element in general, so an empty part is
		// always contained. For example, general [A=1, B=2] with includeValue set contains part
		// [A=1] but not [A=3]; with includeValue unset both match.
		return part.stream().allMatch(partData -> isBelong(general, partData, includeValue));
	}

	@Override
	public boolean isBelong(List<AspectData> general, AspectData part, boolean includeValue) {
		// Elements match on aspect, domain and type through haveSameParams, and also on aspect
		// value when includeValue is set. In that case equals is called on the general element's
		// value, so that value must not be null.
		return general.stream().anyMatch(generalData -> haveSameParams(generalData, part)
				&& (!includeValue || generalData.getAspectValue().equals(part.getAspectValue())));
	}

	@Override
	public boolean haveSameParams(AspectData first, AspectData second) {
		// Two nulls count as the same and one null does not; the fields are compared null-safely,
		// and the aspect value plays no part.
		if (first == null && second == null) {
			return true;
		} else if (first == null || second == null) {
			return false;
		} else {
			return Objects.equals(first.getAspect(), second.getAspect())
					&& Objects.equals(first.getDomain(), second.getDomain())
					&& Objects.equals(first.getType(), second.getType());
		}
	}

	@Override
	public List<List<AspectData>> expandOpenAxis(List<AspectData> axisData, String roleId, boolean hideParents) {
		// Builds the rows of an open axis as a flat list of branches, each a path of AspectData
		// from the top level down. Children are inserted directly after their parent, which gives
		// the rows in depth-first order.
		List<List<AspectData>> tree = new ArrayList<>();
		Map<String, List<AspectData>> valuesByHash = new LinkedHashMap<>();
		// First pass: for every dimension of the axis, gather its members and keep only those of
		// role roleId. Each is turned into a copy of the axis entry holding the member's value,
		// label, hash and common id, and the copies are grouped by hash in first-seen order.
		for (AspectData aspectData : axisData) {
			if (aspectData.getType().equals(AspectType.DIMENSION)) {
				List<AspectNodeMember> relations = new ArrayList<>();
				String aspect = aspectData.getAspect();

				// Typed dimensions take the node members of every stored open-axis value, and
				// these are not cached.
				if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
					filterOpenAxisService.getFilterOpenAxisValues(aspect).forEach(
							value -> relations.addAll(value.getAspectNodeMemberList())
					);
				} else {
					// Other dimensions read their closed members from closedMemberCache and load
					// them from aspectNodeService only on a miss; an empty result is cached as an
					// empty list.
					List<AspectNodeMember> memberList = closedMemberCache.get(aspect);
					if (memberList == null) {
						memberList = aspectNodeService.getClosedAspectNodeMembersByDimension(aspect);
					}
					if (CollectionUtils.isEmpty(memberList)) {
						closedMemberCache.put(aspect, new ArrayList<>());
					} else {
						closedMemberCache.put(aspect, memberList);
					}
					relations.addAll(memberList);
				}


				for (AspectNodeMember relation : relations) {
					// Members belonging to other report roles are dropped.
					if (!relation.getXbrlReportRole().getRoleId().equals(roleId)) {
						continue;
					}
					AspectData branchElement = new AspectData(aspectData);
					// Typed members carry their open-axis value and closed members their closed
					// member value; the label is the closed member label in both cases.
					branchElement.setAspectValue(
							relation.getFilterOpenAxisValue() != null
									? relation.getFilterOpenAxisValue().getValue() : relation.getClosedMemberValue());
					branchElement.setLabel(relation.getClosedMemberLabel());
					branchElement.setHash(relation.getHash());
					branchElement.setCommonId(relation.getCommonId());
					// Siblings share a hash, and a member's commonId equals the hash of its
					// children's group; this is how the second pass links parent and child.
					List<AspectData> hashList = valuesByHash.computeIfAbsent(relation.getHash(), hash -> new ArrayList<>());
					hashList.add(branchElement);
				}
			}
		}
		// Second pass: for each axis position, each hash group is attached under the first
		// existing branch whose last element's commonId equals the group hash, or at the top when
		// there is no such branch.
		boolean wasTypedDim = false;
		for (int i = 0; i < axisData.size(); i++) {
			AspectData aspectData = axisData.get(i);
			for (String hash : valuesByHash.keySet()) {
				List<AspectData> parentBranch = tree.stream().filter(branch ->
						branch.get(branch.size() - 1).getCommonId().equals(hash))
						.findFirst().orElse(new ArrayList<>());
				// Once a typed dimension has been passed, groups without a parent branch are no
				// longer added as top-level rows.
				if (wasTypedDim && parentBranch.size() == 0) {
					continue;
				}
				// getBranchIndex returns -1 when the parent is not in the tree, so top-level
				// groups are inserted from index 0, and children go right after their parent in
				// their own order through itemNum. For example, tree [P] and group [c1, c2] under
				// P give [P, c1, c2].
				int branchIndex = getBranchIndex(tree, parentBranch) + 1;
				List<AspectData> valuesList = valuesByHash.get(hash);
				int itemNum = 0;
				for (AspectData axisValue : valuesList) {
					// Until the last axis position, members whose commonId has no group of
					// children are skipped.
					if (i != axisData.size() - 1 && !valuesByHash.containsKey(axisValue.getCommonId())) {
						continue;
					}
					List<AspectData> newBranch = new ArrayList<>(parentBranch);
					newBranch.add(axisValue);
					// A branch shorter than the axis receives the axis's explicit-member
					// dimensions that it lacks, each inserted at its axis position.
					if (newBranch.size() != axisData.size()) {
						for (int n = 0; n < axisData.size(); n++) {
							AspectData data = axisData.get(n);
							if (data.getType().equals(AspectType.DIMENSION) && data.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)
									&& newBranch.stream().noneMatch(branchData -> branchData.getAspect().equals(data.getAspect()))) {
								newBranch.add(n, data);
							}
						}
					}
					tree.add(branchIndex + itemNum, newBranch);
					itemNum++;
				}
			}
			// The flag is set only after position i has been handled, so the parentless-group rule
			// takes effect from the position after the first typed dimension.
			if (!wasTypedDim && aspectData.getType().equals(AspectType.DIMENSION)
					&& aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
				wasTypedDim = true;
			}
		}

		// Оставление только тех строк, которые имеют все измерения указанной оси.
		if (hideParents) {
			// Keeps only branches that end in the axis's last aspect, which are the full-depth
			// rows; intermediate parent rows are dropped.
			tree = tree.stream().filter(branch ->
					branch.get(branch.size() - 1).getAspect().equals(axisData.get(axisData.size() - 1).getAspect()))
					.collect(Collectors.toList());
		}

		return tree;
	}

	@Override
	public Set<String> getZAxisTitlesForTemplate(Long templateId) throws NotFoundException, IOException {
		// An unknown id gives an empty set instead of NotFoundException; otherwise the record is
		// read a second time through find.
		Template template = templateRepository.findById(templateId).orElse(null);
		if (template == null) {
			return new HashSet<>();
		}
		return getZAxisLabelCodeMap(find(templateId)).keySet();
	}

	private Map<String, String> getZAxisLabelCodeMap(Template template) throws IOException {
		// Reads the label-to-code JSON written by processLoadedTemplate; malformed JSON makes
		// readValue throw.
		return new ObjectMapper().readValue(
				template.getZAxisLabelCodeMap(), new TypeReference<Map<String, String>>() { });
	}

	// Возвращается обновлённый список кодов.
	@Override
	public Map<String, List<AspectData>> processZCodes(Map<String, List<AspectData>> zCodes) {
		// The result keeps the input order of zCodes. Typed dimensions are kept as they are; every
		// other dimension is copied with the value "(bound dynamically)" and the label
		// xbrlDimensionService gives for its aspect.
		Map<String, List<AspectData>> result = new LinkedHashMap<>();
		// Для отслеживания появления дублирующихся кодов.
		Set<String> zAxisDimSequenceSet = new HashSet<>();
		for (String zCode : zCodes.keySet()) {
			List<AspectData> codeData = zCodes.get(zCode);
			List<AspectData> processedCodeData = new ArrayList<>();
			// Codes are deduplicated by the concatenation of their aspect names in order.
			String zAxisDimSequence = "";
			for (AspectData aspectData : codeData) {
				zAxisDimSequence += aspectData.getAspect();
				if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
					processedCodeData.add(aspectData);
				} else {
					AspectData processed = new AspectData(aspectData);
					processed.setAspectValue("(bound dynamically)");
					processed.setLabel(xbrlDimensionService.getLabelByDimInt(aspectData.getAspect()));
					processedCodeData.add(processed);
				}
			}
			// Only the first code with a given aspect sequence is kept. For example, Z1 [A, B] and
			// Z2 [A, B] keep only Z1, while Z3 [B, A] is also kept.
			if (!zAxisDimSequenceSet.contains(zAxisDimSequence)) {
				result.put(zCode, processedCodeData);
				zAxisDimSequenceSet.add(zAxisDimSequence);
			}
		}
		return result;
	}

	@Override
	public Map<AspectData, Map<String, String>> fillDimensionValues(List<AspectData> zAspectData) {
		// For each z dimension, maps each member value to its display text; the result keeps the
		// input order.
		Map<AspectData, Map<String, String>> result = new LinkedHashMap<>();
		for (AspectData zDim : zAspectData) {
			String aspect = zDim.getAspect();
			Map<String, String> members = null;
			// Typed dimensions map each open-axis value to itself, and explicit ones map each
			// member to its label. Any other dimension type gets a null entry, and a repeated key
			// makes Collectors.toMap throw IllegalStateException.
			if (zDim.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
				List<FilterOpenAxisValue> filterOpenAxisValues = filterOpenAxisService.getFilterOpenAxisValues(aspect);
				members = filterOpenAxisValues.stream().map(FilterOpenAxisValue::getValue).collect(Collectors.toMap(value -> value, value -> value));
			}
			if (zDim.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)) {
				List<XbrlDimension> xbrlDimensions = xbrlDimensionService.findMembers(null, aspect);
				members = xbrlDimensions.stream().collect(Collectors.toMap(XbrlDimension::getMemInt, XbrlDimension::getMemIntLabel));
			}
			result.put(zDim, members);
		}
		return result;
	}

	@Override
	public String getValueForExplicitDimension(AspectData aspectData) {
		// Returns the label of the member equal to the entry's aspect value among all members of
		// its dimension, or "" when none matches.
		return xbrlDimensionService.findMembers(null, aspectData.getAspect()).stream()
				.filter(xbrlDimension -> xbrlDimension.getMemInt().equals(aspectData.getAspectValue()))
				.map(XbrlDimension::getMemIntLabel).findFirst().orElse("");
	}

	@Override
	public List<List<AspectData>> buildZAxisDataCortege(Map<AspectData, Map<String, String>> axisData) {
		// Expands each dimension into one copy per member and collects these per-dimension lists
		// for MathUtils.cartesianProduct. For example, dimension label Region with explicit member
		// m1 labelled North gives value m1 and label Region-North, while a typed value v gives
		// label Region-v.
		List<List<AspectData>> zAxisList = new ArrayList<>();
		for (AspectData zDim : axisData.keySet()) {
			List<AspectData> filledDims = new ArrayList<>();
			Map<String, String> members = axisData.get(zDim);
			// members must not be null, and fillDimensionValues gives null for dimension types
			// that are neither typed nor explicit.
			for (String member : members.keySet()) {
				AspectData filledAxisDim = new AspectData(zDim);
				if (zDim.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
					filledAxisDim.setAspectValue(member);
					filledAxisDim.setLabel(filledAxisDim.getLabel() + "-" + member);
				} else {
					filledAxisDim.setAspectValue(member);
					filledAxisDim.setLabel(filledAxisDim.getLabel() + "-" + members.get(member));
				}
				filledDims.add(filledAxisDim);
			}
			zAxisList.add(filledDims);
		}
		List<List<AspectData>> washedZAxisList = new ArrayList<>();
		// Only combinations that tableLinkBaseDynamicStructureService.isAxisAvailable accepts are
		// returned.
		MathUtils.cartesianProduct(zAxisList).forEach(aspectDataList -> {
			if (tableLinkBaseDynamicStructureService.isAxisAvailable(aspectDataList)) {
				washedZAxisList.add(aspectDataList);
			}
		});
		return washedZAxisList;
	}

	@Override
	public void fillAxisCodes(Map<String, List<AspectData>> codes, AxisMemberHierarchy parent, String currentBranchCode, List<AspectData> currentAspectData) {
		// Walks the member hierarchy depth first and records, for every node except rcCode nodes,
		// its branch code together with the aspect data accumulated from the root down. A node's
		// code is the parent prefix, its 1-based position and getBranchCode's suffix, and a node
		// with children passes on its code plus '-' as the prefix. For example, a labelled rule
		// node second in its list under prefix '' gets 2, and its first child, a non-rule node,
		// gets 2-1N.
		List<AxisMemberHierarchy> children = parent.getAxisMemberHierarchyList();
		for (int i = 0; i < children.size(); i++) {
			AxisMemberHierarchy child = children.get(i);
			// A skipped rcCode node still uses up a position, so later siblings get the same
			// numbers here as in fillCodeItems and buildColumnsHierarchy.
			if (StringUtils.equals(child.getId(), "rcCode")) {
				continue;
			}
			String branchCode = getBranchCode(child, currentBranchCode + (i + 1));
			// A fresh list per child stops siblings from sharing or changing each other's aspect
			// data.
			List<AspectData> childData = new ArrayList<>(currentAspectData);
			childData.addAll(child.getAspectDataList());
			codes.put(branchCode, childData);
			if (child.getAxisMemberHierarchyList().size() > 0) {
				branchCode += "-";
			}
			fillAxisCodes(codes, child, branchCode, childData);
		}
	}

	@Override
	public void fillCodeItems(Map<String, AxisMemberHierarchy> codeItems, AxisMemberHierarchy parent, String currentBranchCode) {
		// Uses the same numbering as fillAxisCodes, but includes rcCode nodes and maps each code
		// to the node itself.
		List<AxisMemberHierarchy> children = parent.getAxisMemberHierarchyList();
		for (int i = 0; i < children.size(); i++) {
			AxisMemberHierarchy child = children.get(i);
			String branchCode = getBranchCode(child, currentBranchCode + (i + 1));
			codeItems.put(branchCode, child);
			if (child.getAxisMemberHierarchyList().size() > 0) {
				branchCode += "-";
			}
			fillCodeItems(codeItems, child, branchCode);
		}
	}

	@Override
	public void buildColumnsHierarchy(String roleCode, ColumnHeader parentHeader, AxisMemberHierarchy parent, String currentBranchCode) {
		List<AxisMemberHierarchy> children = parent.getAxisMemberHierarchyList();
		for (int i = 0; i < children.size(); i++) {
			AxisMemberHierarchy child = children.get(i);
			String branchCode = getBranchCode(child, currentBranchCode + (i + 1));
			ColumnHeader column = new ColumnHeader();
			// An rcCode node becomes an untitled column bound to the field rcCode, while other
			// nodes use their branch code as the data field.
			if (StringUtils.equals(child.getId(), "rcCode")) {
				column.setCaption("");
				column.setDataField("rcCode");
			} else {
				// The caption comes from TemplateUtils.getTitleCode for this role and branch code.
				column.setCaption(TemplateUtils.getTitleCode(true, roleCode, branchCode, "0", child));
				column.setDataField(branchCode);
			}
			column.setColspan(0);
			column.setRcCode(child.getRcCode());
			column.setAspectDataList(child.getAspectDataList());
			column.setAbstractNode(child.isAbstractNode());
			column.setChildAspectNodes(child.getChildAspectNodes());
			column.setHash(child.getHash());
			parentHeader.getColumnList().add(column);
			if (child.getAxisMemberHierarchyList().size() > 0) {
				branchCode += "-";
			}
			buildColumnsHierarchy(roleCode, column, child, branchCode);
		}
	}

	@Override
	public void fillColumnsColspan(ColumnHeader columnHeader) {
		// Works post-order: children get their spans first, a leaf spans 1 and a parent spans the
		// sum of its children. For example, a header with one leaf and one child holding two
		// leaves spans 1 + 2 = 3.
		List<ColumnHeader> columnHeaders = columnHeader.getColumnList();
		columnHeaders.forEach(this::fillColumnsColspan);
		if (columnHeaders.size() > 0) {
			int colSpan = columnHeaders.stream().mapToInt(ColumnHeader::getColspan).sum();
			columnHeader.setColspan(colSpan);
		} else {
			columnHeader.setColspan(1);
		}
	}

	@Override
	public void findLeaveHeaders(List<ColumnHeader> leaves, ColumnHeader parent) {
		// Appends the leaf headers in left-to-right depth-first order; parent itself is never
		// added.
		for (ColumnHeader child : parent.getColumnList()) {
			if (child.getColumnList().size() > 0) {
				findLeaveHeaders(leaves, child);
			} else {
				leaves.add(child);
			}
		}
	}

	private String getBranchCode(AxisMemberHierarchy child, String currentItemBranchCode) {
		String branchCode;
		// A rule node keeps the plain code unless it has a blank label and no aspect data besides
		// PARAMS_PERIOD, which adds D; every other node type adds N. For example, code 3 for a
		// blank rule node carrying only a period aspect becomes 3D.
		if (child.getNodeType().equals(NodeType.RULE)) {
			if (StringUtils.isBlank(child.getLabel())
					&& child.getAspectDataList().stream().filter(
							aspectData -> aspectData.getType() != AspectType.PARAMS_PERIOD
					).collect(Collectors.toList()).size() == 0) {
				branchCode = currentItemBranchCode + "D";
			} else {
				branchCode = currentItemBranchCode;
			}
		} else {
			branchCode = currentItemBranchCode + "N";
		}
		return branchCode;
	}

	// Метод возвращает полный список элементов развёртываемой оси.
	private Map<String, List<String>> expandHeader(Map<String, Map<String, Map<String, List<AspectData>>>> rolesAspectData) {
		// For each role, the mapping's X and Y axis code maps are expanded and turned into header
		// label lists keyed by axis code; the mapping must hold both axes for every role.
		Map<String, List<String>> result = new LinkedHashMap<>();
		for (String roleCode : rolesAspectData.keySet()) {
			Map<String, List<List<AspectData>>> branchCodeValuesMap
					// branchCode - value.
					= getBranchCodeValuesMap(rolesAspectData.get(roleCode).get("X"), roleCode);
			fillAxisHeader(true, roleCode, branchCodeValuesMap, result);
			branchCodeValuesMap
					= getBranchCodeValuesMap(rolesAspectData.get(roleCode).get("Y"), roleCode);
			fillAxisHeader(false, roleCode, branchCodeValuesMap, result);
		}
		return result;
	}

	private void fillAxisHeader(boolean isForXAxis, String roleCode,
								Map<String, List<List<AspectData>>> branchCodeValuesMap,
								Map<String, List<String>> headerMap) {
		for (String branchCode : branchCodeValuesMap.keySet()) {
			// Axis codes take the form C_<role>:<branch>:0 for X and C_<role>:0:<branch> for Y;
			// for example, role R1 with X branch 2-1N gives C_R1:2-1N:0.
			String axisCode = "C_" + roleCode + ":"
					+ (isForXAxis ? branchCode + ":" + "0" : "0" + ":" + branchCode);
			headerMap.put(axisCode, new ArrayList<>());

			// Each expanded row contributes the value of its last dimension, but a row identical
			// to the one before it gets "". The copies added by the merge in
			// getBranchCodeValuesMap therefore show as one label followed by blanks; for example,
			// rows A=1, A=1, A=2 give 1, "", 2.
			String previousFullLabel = "";
			for (List<AspectData> value : branchCodeValuesMap.get(branchCode)) {
				String fullLabel = getAspectDataBranchHash(value);
				String elementLabel = "";
				if (!fullLabel.equals(previousFullLabel)) {
					AspectData lastDim = value.get(value.size() - 1);
					elementLabel = lastDim.getAspectValue();
				}
				headerMap.get(axisCode).add(elementLabel);
				previousFullLabel = fullLabel;
			}
		}
	}

	private String getAspectDataBranchHash(List<AspectData> branch) {
		// Joins aspect=value# for each element in order, so [A=1, B=2] gives A=1#B=2#; it is used
		// to compare consecutive rows.
		String hash = "";
		for (AspectData value : branch) {
			hash = hash.concat(value.getAspect() + "=" + value.getAspectValue() + "#");
		}
		return hash;
	}

	// Метод вычисляет по мёрджу всех возможных прямых и открытых элементов.
	private Map<String, List<List<AspectData>>> getBranchCodeValuesMap(Map<String, List<AspectData>> codesDataMap, String roleId) {
		// Список кодов и ассоциированного с ними списка измерений (вариантов).
		Map<String, List<List<AspectData>>> branchCodeValuesMap = new LinkedHashMap<>();
		// Period aspects are dropped before the code row is expanded.
		codesDataMap.keySet().forEach(branchCode -> {
			// Данные очередной строки заголовка оси.
			List<AspectData> codeData = codesDataMap.get(branchCode).stream()
					.filter(aspectData -> !aspectData.getType().equals(AspectType.PARAMS_PERIOD))
					.collect(Collectors.toList());

			List<List<AspectData>> expandedAxis = expandOpenAxis(codeData, roleId, false);
			// Expansions that lack any remaining aspect of the code row, compared without values,
			// are removed.
			expandedAxis.removeIf(axis -> !isBelong(axis, codeData, false));

			branchCodeValuesMap.put(branchCode, expandedAxis);
		});

		// Перемёржить.

		List<String> codes = new ArrayList<>(branchCodeValuesMap.keySet());
		// Merge step: codes are walked from last to first, and each code's previous code is
		// treated as its parent. Every parent value is repeated so that it appears once for each
		// value of the child code that contains it with equal values. Because the walk goes
		// upwards, a code's list has already been expanded by its own child before it expands its
		// parent.
		for (int i = codes.size() - 1; i >= 0; i--) {
			String code = codes.get(i);
			List<List<AspectData>> values = branchCodeValuesMap.get(code);
			if (i - 1 >= 0) {
				String parentCode = codes.get(i - 1);
				List<List<AspectData>> parentValues = branchCodeValuesMap.get(parentCode);
				int parentValuesSize = parentValues.size();
				for (int j = 0; j < parentValuesSize; j++) {
					List<AspectData> parentValue = parentValues.get(j);
					int countChild = 0;
					for (List<AspectData> value : values) {
						if (isBelong(value, parentValue, true)) {
							countChild += 1;
						}
					}
					// For example, with parent values [P1, P2], three child values containing P1
					// and one containing P2, P1 is inserted twice after itself, giving [P1, P1,
					// P1, P2]; j and the size skip over the copies so they are not counted again.
					if (countChild > 0) {
						countChild -= 1;
						for (int k = 0; k < countChild; k++) {
							parentValues.add(j + 1, parentValue);
						}
						parentValuesSize += countChild;
						j += countChild;
					}
				}
			}
		}
		return branchCodeValuesMap;
	}

	private int getBranchIndex(List<List<AspectData>> tree, List<AspectData> branch) {
		// Index of the first tree branch of the same length that contains every element of branch
		// with equal values, or -1; tree branches are never empty, so an empty branch always gives
		// -1.
		int index = -1;
		for (int i = 0; i < tree.size(); i++) {
			List<AspectData> treeBranch = tree.get(i);
			if (treeBranch.size() == branch.size() && isBelong(treeBranch, branch, true)) {
				index = i;
				break;
			}
		}
		return index;
	}

	// Подготавливает для каждой таблицы список всех enumerate-элементов.
	// Возвращаемая структура: Map(ID таблицы - Map (qName - List (enumerate-элементы))).
	private Map<String, Map<String, List<EnumerateItem>>> prepareEnumerations(XbrlReport xbrlReport) {
		// Keyed by role id; a role whose static structure JSON cannot be parsed is logged and left
		// out, and the export continues without its enumerations.
		Map<String, Map<String, List<EnumerateItem>>> result = new HashMap<>();
		List<XbrlReportRole> xbrlReportRoles = xbrlReport.getXbrlReportRoles();
		for (XbrlReportRole xbrlReportRole : xbrlReportRoles) {
			String roleId = xbrlReportRole.getRoleId();
			try {
				TableLinkBaseStructure tableLinkBaseStructure
						= objectMapper.readValue(xbrlReportRole.getStaticStructureJson(), TableLinkBaseStructure.class);
				result.put(roleId, tableLinkBaseStructure.getEnumerations());
			} catch (IOException e) {
				log.error("Parsing structure failing - row skip");
			}
		}
		return result;
	}

	private Map<String, Date> prepareCurrentStatePeriodFormulaValue(TemplateMapping mapping, XbrlReport xbrlReport) throws IOException {
		Map<String, Map<String, Map<String, List<AspectData>>>> rolesAspectData = mapping.getRolesAspectData();
		// No mapping roles, no report or no report roles gives an empty map.
		if (CollectionUtils.isEmpty(rolesAspectData) || (xbrlReport == null) || CollectionUtils.isEmpty(xbrlReport.getXbrlReportRoles())) {
			return Collections.emptyMap();
		}
		Map<String, Date> periodParameterValueMap = new HashMap<>();
		Set<String> roleIdSet = rolesAspectData.keySet();
		List<XbrlReportRole> xbrlReportRoleList = xbrlReport.getXbrlReportRoles();
		for (XbrlReportRole xbrlReportRole : xbrlReportRoleList) {
			// Only report roles whose system id, after its last '/', is a role code of the mapping
			// are used. Each role's structure adds its values to the same map, and unlike
			// prepareEnumerations a parse error here is thrown to the caller.
			String systemId = StringUtils.substringAfterLast(xbrlReportRole.getSystemId(), "/");
			if (StringUtils.isBlank(systemId) || !roleIdSet.contains(systemId)) {
				continue;
			}
			String staticStructureJson = xbrlReportRole.getStaticStructureJson();
			TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(staticStructureJson, TableLinkBaseStructure.class);
			xbrlPackageService.preparePeriodParameterValueMap(periodParameterValueMap, tableLinkBaseStructure);
		}
		return periodParameterValueMap;
	}
	// ---------------------------------------------- //

	// ------------- Приватные методы загрузки шаблона -------------- //

	private void saveNewTemplateInternally(String tempDirPath, Template template)
			throws ZipException, IOException, TemplateNotFoundException, MappingNotFoundException, DeltaNotFoundException {
		// Writes the three extracted files as password-protected entries of the internal archive,
		// named Template_, Mapping_ and Delta_ followed by the package name, and then deletes the
		// temporary directory. The prefixes are the ones getFilePath searches for, which lets
		// exportForm extract the archive and read these entries.
		ZipFile newZipFile;
		try (InputStream templateInputStream = getTemplateInputStream(tempDirPath)) {
			try (InputStream mappingInputStream = getMappingInputStream(tempDirPath)) {
				try (InputStream deltaInputStream = getDeltaInputStream(tempDirPath)) {
					newZipFile = new ZipFile(getInternalTemplateAbsolutePath(template));
					newZipFile.addStream(templateInputStream, ZipUtils
							.getZipParametersToAddStreams(ZIP_PASSWORD,
									"Template_" + getPackageName(template) + ".xlsx"));
					newZipFile.addStream(mappingInputStream, ZipUtils
							.getZipParametersToAddStreams(ZIP_PASSWORD,
									"Mapping_" + getPackageName(template) + ".xml"));
					newZipFile.addStream(deltaInputStream, ZipUtils
							.getZipParametersToAddStreams(ZIP_PASSWORD,
									"Delta_" + getPackageName(template) + ".xml"));
				}
			}
		}
		// Удаления временную папку с файлами шаблона перед выходом.
		FileUtils.deleteDir(tempDirPath);
	}

	// Из БД шаблонов вытаскивается запись, которая дублирует полученный шаблон.
	private Template findDuplicateTemplate(Template template) {
		// The four fields identify a template, and the query returns one Template or null.
		return templateRepository.findByEntryPointVersionAndEntryPointAndTaxonomyVersionAndName(
				template.getEntryPointVersion(), template.getEntryPoint(), template.getTaxonomyVersion(), template.getName());
	}

	// Удаление шаблона из внутреннего хранилища.
	private void removeFromInternalTemplatesDir(Template template) throws IOException {
		String internalTemplateAbsolutePath = getInternalTemplateAbsolutePath(template);
		// touch creates the file when it is absent, so forceDelete, which fails on a missing file,
		// succeeds either way; delete and overwrite therefore go ahead even when the archive is
		// gone.
		org.apache.commons.io.FileUtils.touch(new File(internalTemplateAbsolutePath));
		org.apache.commons.io.FileUtils.forceDelete(org.apache.commons.io.FileUtils.getFile(internalTemplateAbsolutePath));
	}

	// Возвращается путь к папке с шаблонами.
	private String getTemplatesDirectoryPath() throws IOException {
		// The storage directory is created on demand; if it still is not a directory afterwards,
		// an IOException is thrown.
		String templateDirectoryPath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getTemplateStorage());
		File templateDir = new File(templateDirectoryPath);
		templateDir.mkdirs();
		if (!templateDir.isDirectory()) {
			throw new IOException("Не удалось получить доступ к директории для загрузки шаблона");
		}
		return templateDirectoryPath;
	}

	private String getInternalTemplateAbsolutePath(Template template) throws IOException {
		// For example, package name ep_3_12345 gives Package_ep_3_12345 plus the extension
		// ZipUtils returns for true, inside the template storage.
		String packageExtension = ZipUtils.getPackageExtension(true);
		return FilenameUtils.concat(getTemplatesDirectoryPath(),
				"Package_" + getPackageName(template) + packageExtension);
	}

	// Формируется имя пакета шаблона.
	private String getPackageName(Template template) {
		// Joins the entry point without its extension, the version and the hashCode of the name
		// with '_'. For example, entry point ep.xsd, version 3 and a name whose hashCode is 12345
		// give ep_3_12345; the name must not be null.
		return FilenameUtils.removeExtension(template.getEntryPoint())
				+ "_" + template.getVersion()
				+ "_" + String.valueOf(template.getName().hashCode());
	}

	private boolean isNotTemplatePackageFilepathCorrect(String localPath) {
		String packageExtension = ZipUtils.getPackageExtension(false);
		// True for anything that is not an existing file named with the Package_ prefix and the
		// extension ZipUtils returns for false; extractZipFile rejects such paths.
		return localPath == null || !new File(localPath).isFile()
				|| !packageExtension.equals("." + FilenameUtils.getExtension(localPath))
				|| !FilenameUtils.getName(localPath).startsWith("Package_");
	}

	/**
	 * The caller must close the returned stream; a missing or ambiguous Mapping_*.xml becomes
	 * MappingNotFoundException.
	 */
	private InputStream getMappingInputStream(String tempDirPath)
			throws MappingNotFoundException, IOException {
		try {
			return new FileInputStream(getFilePath(tempDirPath, "Mapping_", ".xml").toString());
		} catch (FileNotFoundException e) {
			throw new MappingNotFoundException();
		}
	}

	/**
	 * The caller must close the returned stream; a missing or ambiguous Template_*.xlsx becomes
	 * TemplateNotFoundException.
	 */
	private InputStream getTemplateInputStream(String tempDirPath)
			throws TemplateNotFoundException, IOException {
		try {
			return new FileInputStream(getFilePath(tempDirPath, "Template_", ".xlsx").toString());
		} catch (FileNotFoundException e) {
			throw new TemplateNotFoundException();
		}
	}

	/**
	 * The caller must close the returned stream; a missing or ambiguous Delta_*.xml becomes
	 * DeltaNotFoundException.
	 */
	private InputStream getDeltaInputStream(String tempDirPath)
			throws DeltaNotFoundException, IOException {
		try {
			return new FileInputStream(getFilePath(tempDirPath, "Delta_", ".xml").toString());
		} catch (FileNotFoundException e) {
			throw new DeltaNotFoundException();
		}
	}

	private Path getFilePath(String dirAbsolutePath, String filePrefix, String ext)
			throws IOException {

		// Searches the whole directory tree, subdirectories included, for names with the prefix
		// and exactly the extension, compared case-sensitively, so Mapping_x.XML does not match.
		// The walk stream is closed by try-with-resources.
		try (Stream<Path> paths = Files.walk(Paths.get(dirAbsolutePath))) {
			List<Path> list = paths.filter(
					path -> FilenameUtils.getName(path.toString()).startsWith(filePrefix)
							&& ("." + FilenameUtils.getExtension(path.toString())).equals(ext))
					.collect(Collectors.toList());
			// Exactly one match is required; none or several throw FileNotFoundException, which
			// the stream getters turn into their own exceptions.
			if (list.size() == 1) {
				return list.get(0);
			}
		}
		throw new FileNotFoundException();
	}

	private List<Template> getSortedTemplates(List<Template> entryPointTemplateList, XbrlPackage lastPackage) {
		// The last package's XSD file name is inserted first, so its templates lead the result
		// even if that name sorts after other entry points; it stays an empty group when no
		// template uses it.
		Map<String, List<Template>> templatesByEntryPoint = new LinkedHashMap<>();
		if (lastPackage != null) {
			String activeEntryPointName = FilenameUtils.getName(lastPackage.getPathToXsd());
			templatesByEntryPoint.put(activeEntryPointName, new ArrayList<>());
		}
		// Sorts the caller's list in place by entry point, so the remaining groups are created in
		// alphabetical order.
		entryPointTemplateList.sort(Comparator.comparing(Template::getEntryPoint));
		entryPointTemplateList.forEach(x -> {
			if (templatesByEntryPoint.containsKey(x.getEntryPoint())) {
				List<Template> templates = templatesByEntryPoint.get(x.getEntryPoint());
				templates.add(x);
			} else {
				List<Template> templates = new ArrayList<>();
				templates.add(x);
				templatesByEntryPoint.put(x.getEntryPoint(), templates);
			}
		});
		List<Template> result = new ArrayList<>();

		templatesByEntryPoint.forEach((entryPoint, templateList)
				-> result.addAll(getSortedGroupedTemplates(templateList, lastPackage)));
		return result;
	}

	private List<Template> getSortedGroupedTemplates(List<Template> entryPointTemplateList, XbrlPackage lastPackage) {
		String activeTaxonomy;
		// Without a last package activeTaxonomy is null, and every template goes into the other
		// group.
		if (lastPackage != null) {
			activeTaxonomy = lastPackage.getTaxonomyVersion();
		} else {
			activeTaxonomy = null;
		}
		List<Template> activeTaxonomyTemplates = new ArrayList<>();
		List<Template> otherTaxonomyTemplates = new ArrayList<>();
		entryPointTemplateList.forEach(x -> {
			if (x.getTaxonomyVersion().equals(activeTaxonomy)) {
				activeTaxonomyTemplates.add(x);
			} else {
				otherTaxonomyTemplates.add(x);
			}
		});
		getTemplatesSortedByAllKeysWithoutEntryPoint(activeTaxonomyTemplates);
		getTemplatesSortedByAllKeysWithoutEntryPoint(otherTaxonomyTemplates);
		List<Template> result = new ArrayList<>();
		result.addAll(activeTaxonomyTemplates);
		result.addAll(otherTaxonomyTemplates);
		return result;
	}

	private void getTemplatesSortedByAllKeysWithoutEntryPoint(List<Template> templates) {
		// Each reversed flips the whole comparator built so far, so the net order is taxonomy
		// version descending, then name ascending, then version descending. For example,
		// (2.0,B,1), (2.0,A,1), (2.0,A,2) and (1.0,A,9) sort to (2.0,A,2), (2.0,A,1), (2.0,B,1),
		// (1.0,A,9).
		templates.sort(Comparator.comparing(Template::getTaxonomyVersion)
				.reversed()
				.thenComparing(Template::getName)
				.reversed()
				.thenComparing(Template::getVersion)
				.reversed());
	}

	/**
	 * Извлечение из zip-архива полученного пакета шаблона.
	 * Проверка корректности пакета шаблона.
	 * Возвращение пути к папке, содержащей распакованные файлы шаблона.
	 * @param localPath локальный путь до файла пакета формы
	 * @return папка временной директории хранения файлов пакет формы
	 * @throws IncorrectTemplateArchiveException прочие ошибки некорректного архива формы.
	 * @throws ZipException ошибки ZIP-архива
	 * @throws TemplateArchiveEncryptionException незашифрованный архив формы или ошибка его распаковки.
	 * @throws IOException ошибка чтения файла формы.
	 * @throws WrongTemplatePackageFilesNumberException некорректное число файлов пакета шаблона.
	 */
	private String extractZipFile(String localPath) throws IncorrectTemplateArchiveException,
			ZipException, TemplateArchiveEncryptionException, IOException, WrongTemplatePackageFilesNumberException {
		// The checks run in order, first path and name, then encryption, then exactly three
		// entries, and only after them is anything written to disk. The returned temporary
		// directory belongs to the caller, who must delete it.
		if (isNotTemplatePackageFilepathCorrect(localPath)) {
			throw new IncorrectTemplateArchiveException();
		}

		ZipFile zipFile = new ZipFile(localPath);
		try {
			if (!zipFile.isEncrypted()) {
				throw new TemplateArchiveEncryptionException();
			}
		} catch (ZipException e) {
			throw new IncorrectTemplateArchiveException();
		}
		// The password is needed for extractAll below; an extraction failure is reported as
		// TemplateArchiveEncryptionException.
		zipFile.setPassword(ZIP_PASSWORD);

		List zipFileHeaders = zipFile.getFileHeaders();
		// Exactly three entries are required, one each for template, mapping and delta; their
		// names are checked later by getFilePath.
		if (zipFileHeaders.size() != 3) {
			throw new WrongTemplatePackageFilesNumberException();
		}

		String tempTemplateFilesExtractionDirPath = TemplateUtils.getTempDirPath();
		try {
			zipFile.extractAll(tempTemplateFilesExtractionDirPath);
		} catch (ZipException e) {
			throw new TemplateArchiveEncryptionException();
		}
		return tempTemplateFilesExtractionDirPath;
	}
	// ---------------------------------------------- //

	// ----------- Методы экспорта шаблона ----------- //

	@Transactional("cacheTransactionManager")
	public void exportTemplateMappingXml(ExportTemplateStruct exportTemplateStruct,
	                                     OutputStream outputStream)
			throws XMLStreamException, UnsupportedEncodingException, NotFoundException {
		// Writes the mapping XML for the report of exportTemplateStruct to outputStream, which the
		// caller owns and closes, and hands this service to the writer. Failures are logged with
		// their stack trace and rethrown unchanged.
		Date start = new Date();

		log.info("Export mapping XML started...");

		try {
			XbrlReport xbrlReport = xbrlReportService.find(exportTemplateStruct.getXbrlReportId());
			new MappingXmlWriter(xbrlReport, exportTemplateStruct, outputStream, this);
			log.info("Export mapping XML completed in " + (new Date().getTime() - start.getTime()) + " msec");
		} catch (XMLStreamException | UnsupportedEncodingException | NotFoundException e) {
			log.error("Export mapping XML failed: " + e.getMessage());
			log.error(ExceptionUtils.getStackTrace(e));
			throw e;
		}
	}

	@Transactional("cacheTransactionManager")
	public void exportTemplateDeltaXml(ExportTemplateStruct exportTemplateStruct, OutputStream outputStream)
			throws UnsupportedEncodingException, XMLStreamException {
		// The delta XML is built from exportTemplateStruct alone; errors are logged and rethrown.
		Date start = new Date();
		log.info("Export delta XML started...");
		try {
			new DeltaXmlWriter(exportTemplateStruct, outputStream);
			log.info("Export delta XML completed in " + (new Date().getTime() - start.getTime()) + " msec");
		} catch (XMLStreamException | UnsupportedEncodingException e) {
			log.error("Export delta XML failed: ", e);
			throw e;
		}
	}

	@Override
	@Transactional(value = "cacheTransactionManager", readOnly = true)
	public void exportTemplate(ExportTemplateStruct exportTemplateStruct)
			throws FileAlreadyExistsException, WriteFileException, NotFoundException,
			IOException, RewritableFileOpenException, XMLStreamException, AccessDeniedDirectoryException {
		// The steps run in a fixed order: the xlsx template is written into a fresh temporary
		// directory, then the mapping and delta files beside it, each announced on the EXPORT
		// destination. Finally the three files are packed into a password-protected archive, and
		// all paths come from TemplateUtils helpers given the same struct.
		Date start = new Date();
		log.info("Export template started...");
		String tempDirPath = TemplateUtils.getTempDirPath();

		exportXlsxTemplateFile(tempDirPath, exportTemplateStruct);
		String mappingTempFilePath = TemplateUtils.getMappingFilePath(tempDirPath, exportTemplateStruct);

		// try-with-resources flushes and closes the buffered file before the zip step reads it.
		try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(mappingTempFilePath))) {
			notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт mapping-файла шаблона"));
			exportTemplateMappingXml(exportTemplateStruct, outputStream);
		} catch (Exception e) {
			log.error("Ошибка при записи файла маппинга: ", e);
			throw e;
		}

		String deltaTempFilePath = TemplateUtils.getDeltaFilePath(tempDirPath, exportTemplateStruct);
		try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(deltaTempFilePath))) {
			notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт delta-файла шаблона"));
			exportTemplateDeltaXml(exportTemplateStruct, outputStream);
		} catch (Exception e) {
			log.error("Ошибка при записи файла дельты: ", e);
			throw e;
		}

		String templateTempFilePath = TemplateUtils.getTemplateFilePath(tempDirPath, exportTemplateStruct);

		notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE, new NotificationEvent("Сохранение пакета шаблона"));
		// A ZipException while the archive is created is reported as
		// AccessDeniedDirectoryException, and the temporary directory is deleted whether or not
		// zipping succeeds.
		try {
			ZipUtils.createZipWithPassword(exportTemplateStruct, new ArrayList<File>() {
				{
					add(new File(templateTempFilePath));
					add(new File(mappingTempFilePath));
					add(new File(deltaTempFilePath));
				}
			}, ZIP_PASSWORD, false);
		} catch (ZipException e) {
			log.error("Не удалось создать zip-архив: ", e);
			throw new AccessDeniedDirectoryException();
		} finally {
			FileUtils.deleteDir(tempDirPath);
		}
		log.info("Export template completed in " + (new Date().getTime() - start.getTime()) + " msec");

	}

	@Override
	public void clearClosedMemberCache() {
		// Makes the next expandOpenAxis reload closed members from aspectNodeService.
		closedMemberCache.clear();
	}

	@Transactional(value = "cacheTransactionManager", readOnly = true)
	public void exportXlsxTemplateFile(String tempDirPath, ExportTemplateStruct exportTemplateStruct)
			throws IOException, NotFoundException, FileAlreadyExistsException,
			WriteFileException, RewritableFileOpenException {
		Date start = new Date();
		log.info("Export template started...");

		// Sorts the loaded report's roles in place by their compare string.
		XbrlReport xbrlReport = xbrlReportService.find(exportTemplateStruct.getXbrlReportId());
		xbrlReport.getXbrlReportRoles().sort(Comparator.comparing(XbrlReportRole::getCompareString));

		XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
		// Replaces the last package's report roles with those whose ids are listed in the struct,
		// so the writer below receives only the selected roles.
		xbrlPackage.getXbrlReport().setXbrlReportRoles(
				xbrlPackage.getXbrlReport().getXbrlReportRoles().stream().filter(
						xbrlReportRole -> exportTemplateStruct.getReportRoleIds().contains(xbrlReportRole.getId())
				).collect(Collectors.toList())
		);

		String fullPath = TemplateUtils.getTemplateFilePath(tempDirPath, exportTemplateStruct);
		// Fails early when the xlsx path cannot be written.
		FileUtils.checkFileWritable(fullPath, false);

		// The writer gets a callback for EXPORT notifications, the editable-cell check and this
		// service, and the file itself is produced by draw().
		XslxTemplateWriter xslxTemplateWriter = new XslxTemplateWriter(fullPath, xbrlPackage,
				notificationEvent -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, notificationEvent),
				cellEditableCheckerService::checkNotEditableExcludeMembers,
				this,
				xbrlPeriodService,
				parameterService);
		log.info("Export template completed in " + (new Date().getTime() - start.getTime()) + " msec");

		xslxTemplateWriter.draw();
	}

}
