/*
 * Saves edited report cells as XBRL facts and keeps their contexts, units, role links and
 * footnotes consistent. Each cell goes through the same steps: dimension typing, an editability
 * check and concept choice. Its context (period plus non-default dimensions) is then looked up in
 * a caller-supplied LRU cache, then in the repository, and created if still missing. Finally its
 * fact is created, updated, cleared or left alone. After the loop the used namespaces are flagged,
 * unused units are cleared and the collected context ids go to axis processing. Other entry points
 * move or delete contexts when period dates change and delete values by role. Two instance-level
 * key sets give a fast negative check to lookups that ask for it.
 */
package ru.ixravik.xbrl.core.service.import_export;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.xbrl.core.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.core.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.core.repository.XbrlContextRepository;
import ru.ixravik.xbrl.core.repository.XbrlUnitRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRoleRepository;
import ru.ixravik.xbrl.core.service.AspectNodeService;
import ru.ixravik.xbrl.core.service.CellEditableCheckerService;
import ru.ixravik.xbrl.core.service.ConceptInMemoryService;
import ru.ixravik.xbrl.core.service.NamespacesService;
import ru.ixravik.xbrl.core.service.UnitService;
import ru.ixravik.xbrl.core.service.UnitsConfigurationService;
import ru.ixravik.xbrl.core.service.VisibilityControlsService;
import ru.ixravik.xbrl.core.service.XbrlDimensionService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.XbrlRoleService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.core.utils.AspectUtils;
import ru.ixravik.xbrl.core.utils.LruCache;
import ru.ixravik.xbrl.core.utils.Profiler;
import ru.ixravik.xbrl.core.utils.TextUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

/**
 * A Spring singleton, so the two existence key sets below are shared by every caller of this bean.
 * Persistence goes through the CRUD services and repositories, so this class only decides which
 * rows to read, write or remove.
 */
@Service
public class EditXbrlServiceImpl implements EditXbrlService {

    private final static Logger log = LoggerFactory.getLogger(EditXbrlServiceImpl.class);

    /**
     * Every context built by the two save methods gets this scheme; the package only supplies the
     * identifier.
     */
    public static final String DEFAULT_SCHEME = "http://www.ixravik.ru";

    @Autowired
    private AspectNodeService aspectNodeService;

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;
    @Autowired
    private XbrlContextRepository xbrlContextRepository;
    @Autowired
    private XbrlReportService xbrlReportService;
    @PersistenceContext
    private EntityManager entityManager;
    @Autowired
    private UnitService unitService;
    @Autowired
    private UnitsConfigurationService unitsConfigurationService;
    @Autowired
    private PresentationDefinitionService presentationDefinitionService;
    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlFootnoteCrudService xbrlFootnoteCrudService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private XbrlValueRoleRepository xbrlValueRoleRepository;

    @Autowired
    private XbrlUnitRepository xbrlUnitRepository;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private AxisService axisService;
    @Autowired
    private CellEditableCheckerService cellEditableCheckerService;
    @Autowired
    private XbrlDimensionService xbrlDimensionService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private HypercubeService hypercubeService;

    @Autowired
    private NamespacesService namespaceService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private VisibilityControlsService visualControlsService;

    @Autowired
    private LoggerAPIService loggerAPIService;

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Holds the instant-context cache keys loaded by initExistenceContextCache. findContext reads
     * it only when useKeyCache is true, and then a key missing from the set means "no context"
     * without any query. While the set is empty, every such lookup returns null.
     */
    private Set<ContextCacheKey> existenceContextKeyInstantSet = new HashSet<>();
    /**
     * The duration counterpart of the set above, keyed by start and end millis instead of one
     * instant.
     */
    private Set<ContextCacheKey> existenceContextKeyDurationSet = new HashSet<>();


    /**
     * Reads the default dimension map from the static structure JSON of the first role of the
     * latest package's report. It returns an empty map when the report has no roles and null when
     * the JSON cannot be parsed. The save methods call it at most once per batch when the caller
     * passes no cached map.
     */
    @Override
    public Map<String, String> getDimensionsDefault() {
        Date start = new Date();
        // A new mapper is built on each call, shadowing the injected objectMapper field within
        // this method.
        ObjectMapper objectMapper = new ObjectMapper();

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();
        // An empty mutable map, not null, so callers can still pass it to removeDefaultDimensions.
        if (xbrlReport.getXbrlReportRoles().isEmpty()) {
            return new HashMap<>();
        }

        // Only the first role is read; the defaults for the whole report are taken from that one
        // role's structure.
        XbrlReportRole xbrlReportRole = xbrlReport.getXbrlReportRoles().get(0);
        TableLinkBaseStructure tableLinkBaseStructure = null;
        Map<String, String> dimensionsDefault = null;
        try {
            String roleJson = xbrlReportRole.getStaticStructureJson();
            tableLinkBaseStructure = objectMapper.readValue(new StringReader(roleJson), TableLinkBaseStructure.class);
            log.trace("Extracted default dimensions in " + (new Date().getTime() - start.getTime()) + " msec");
            dimensionsDefault = tableLinkBaseStructure.getDimensionsDefault();
            return dimensionsDefault;
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // Parse failure yields null, unlike the empty map above, so a caller may receive
            // either.
            return null;
        }
    }

    /**
     * Each call starts a fresh LRU cache of 5 000 entries, loads default dimensions lazily and
     * always overwrites. A missing namespace ends the logged action with an error state and is
     * passed to the caller, so the cells saved before it are rolled back.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void saveCells(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells, boolean footnoteView) throws NamespaceNotFoundException {
        // Opens an audit action whose id is needed to close it; both outcomes below end the same
        // id.
        long operId = loggerAPIService.logActionBegin(PPEDActions.PPED_REPORT_INPUT, PPEDActions.getExtName(), applicationProperties.getVersion());
        try {
            // Passing null defaults makes the inner loop fetch them on the first editable cell.
            // footnoteView is passed through unchanged; when it is true the inner method only
            // looks values up and writes no facts.
            saveCells(xbrlPackage, aspectCells, new LruCache<>(5_000), null, footnoteView, Boolean.TRUE);
            loggerAPIService.logActionEnd(operId, "Введенные значения успешно сохранены. ", ActionStates.EXECUTED.Id());
        } catch (NamespaceNotFoundException e) {
            loggerAPIService.logActionEnd(operId, "Ошибка при сохранении введенных значений. ", ActionStates.ACTION_ERROR.Id());
            throw e;
        }
    }

    /**
     * Processes cells in list order and mutates the given cache, so a caller may reuse one cache
     * across batches. After the loop it flags used namespaces, clears unused units, hands the
     * surviving context ids to axis processing and erases excess values for the report. A
     * NamespaceNotFoundException from any cell stops the loop and reaches the caller.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void saveCells(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells, LruCache<ContextCacheKey, String> contexIdLruCache,
                          Map<String, String> cachedDimensionsDefault, boolean footnoteView, Boolean isOverwriteData) throws NamespaceNotFoundException {

        log.info("Save cells started...");
        Date start = new Date();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();

        // The scheme is fixed regardless of package; it is only logged here and passed on for new
        // contexts.
        String scheme = DEFAULT_SCHEME;
        log.trace("Scheme: " + scheme);

        // Becomes the identifier of contexts created in this call; existing contexts keep theirs.
        String identifier = xbrlPackage.getUserDefinedIdForFileName();

        int counter = 0;
        // Gets one entry per saved cell, duplicates included, and later loses the ids of contexts
        // whose value was cleared.
        List<String> xbrlContextIds = new ArrayList<>();

        // Prefix-to-URI pairs for resolving "prefix:name" element labels of new values. If no
        // namespaces are stored, the list stays empty and the first new value throws
        // NamespaceNotFoundException.
        List<PpedProperties.Xbrl.Namespace> namespaceList = new ArrayList<>();
        List<NamespacesService.XbrlXmlNamespace> namespaces = namespaceService.getNamespaces();
        if (!CollectionUtils.isEmpty(namespaces)) {
            for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace : namespaces) {
                namespaceList.add(new PpedProperties.Xbrl.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true));
            }
        }
        // Collects the element URIs of every value touched in this call, later used to flag
        // namespaces.
        Set<String> usedNamespaceUriSet = new HashSet<>();

        for (AspectCellData aspectCellData : aspectCells) {
            // Sets the dimension type on each of the cell's dimension aspects before any later
            // step reads them.
            setupDimensionType(aspectCellData);
            // A non-editable cell is skipped entirely: no context, no value, and it is not
            // counted.
            boolean isEditable = !cellEditableCheckerService.checkNotEditable(aspectCellData);
            if (!isEditable) {
                log.info("Skip not editable cell: {}", aspectCellData.toShortString());
                continue;
            }

            // With a tag label present, the tag aspect is removed from the cell's aspect list
            // before that list is read for the period and context. The concept is then the one
            // matching the tag selector rather than the cell's plain concept.
            AspectData tag = aspectCellData.getTagLabel();
            AspectData concept = null;
            if (tag != null) {
                aspectCellData.getAspectDataList().remove(tag);
                concept = aspectCellData.getConceptByTag(tag.getTagSelector());
            } else {
                concept = aspectCellData.getConcept();
            }

            // prepare runs only for cells that validate; others continue with their raw cell
            // value.
            if (aspectCellData.validate()) {
                aspectCellData.prepare();
            }

            String cellValue = aspectCellData.getCellValue();
            Long roleId = aspectCellData.getRoleId();

            // The parameter is reassigned, so defaults are loaded once and reused by later cells.
            // This holds unless getDimensionsDefault returned null, in which case they are
            // requested again for the next cell.
            if (cachedDimensionsDefault == null) {
                cachedDimensionsDefault = getDimensionsDefault();
            }
            Map<String, String> dimensionsDefault = cachedDimensionsDefault;
            // Find or create context
            List<AspectData> aspectDataList = aspectCellData.getAspectDataList();
            log.trace("-----------------------------------------------------------------------");
            log.trace("\n** Aspect data");
            aspectDataList.stream().forEach(a -> log.trace(String.format("Type %s, Aspect %s, AspectValue %s, ConceptPeriodType %s",
                    a.getType(), a.getAspect(), a.getAspectValue(), a.getConceptPeriodType())));
            log.trace("-----------------------------------------------------------------------");


            // Always yields a context id, either found or newly created, keyed by this cell's
            // period and non-default dimensions.
            String xbrlContextId = findOrCreateContext2(xbrlReport, scheme, identifier, aspectCellData, dimensionsDefault, contexIdLruCache);
            xbrlContextIds.add(xbrlContextId);
            log.trace("Found conceptAspect: " + concept);

            // Each editable cell must carry a concept here; its aspect value is the "prefix:name"
            // element label that, with report id and context id, keys the fact.
            String elementLabel = concept.getAspectValue();
            // No units configuration is passed, so a new value without cell unit data looks up its
            // role's configuration individually.
            XbrlValue xbrlValue = findOrCreateValue(xbrlReport, roleId, concept, cellValue, xbrlContextId, elementLabel, aspectCellData, footnoteView, dimensionsDefault, isOverwriteData, namespaceList, null);

            // Null comes back for a blank cell with no existing fact, and in footnote view when no
            // fact is found.
            if (xbrlValue == null) {
                log.info("Для ячейки со значением " + cellValue + " невозможно создать/очистить значение. Concept = " + concept);
            } else {
                // A null report id is the marker findOrCreateValue leaves after deleting a fact
                // for a blank cell. Because deleteXbrlValue drops the context once it holds no
                // values, that context id is removed from the list and from the cache. Otherwise
                // axis processing or a later cell could reuse a removed context.
                if (xbrlValue.getXbrlValueId().getXbrlReportId() == null) {
                    xbrlContextIds = xbrlContextIds.stream().filter(id -> !id.equalsIgnoreCase(xbrlValue.getXbrlValueId().getXbrlContextId())).collect(Collectors.toList());
                    // Every cache entry whose value equals the cleared context id, compared
                    // case-insensitively, is evicted, whatever its period or dimension key.
                    contexIdLruCache.entrySet().stream()
                            .filter(entry -> entry.getValue().equalsIgnoreCase(xbrlValue.getXbrlValueId().getXbrlContextId()))
                            .forEach(entry -> contexIdLruCache.remove(entry.getKey()));

                }
            }


            // The footnote step runs only when overwriting, and it runs with a null value as well.
            if (isOverwriteData) {
                // Find footnote
                Long footnoteId = aspectCellData.getFootnoteId();
                // Footnote request
                saveFootnote(xbrlValue, footnoteId);
            }

            // A value cleared above still adds its URI, so its namespace is flagged as used.
            if (xbrlValue != null) {
                usedNamespaceUriSet.add(xbrlValue.getElementUri());
            }
            counter++;
        }

        // пометка использования неймспейсов
        if (!CollectionUtils.isEmpty(namespaces)) {
            // Flags are only ever set to true here; a namespace no longer used by any fact keeps
            // whatever flag it had.
            for (NamespacesService.XbrlXmlNamespace namespace : namespaces) {
                if (usedNamespaceUriSet.contains(namespace.getValue())) {
                    namespace.setUsed(true);
                }
            }
            namespaceService.save(namespaces);
        }

        // Runs after every cell, so units left without facts by updates or deletions in this batch
        // are removed.
        unitService.clearUnusedXbrlUnits();

        // Receives the filtered id list, which can hold the same context several times.
        axisService.processContexts(xbrlContextIds);

        // Only this save path erases excess values; saveCellsXls does not.
        visualControlsService.eraseAllExcessValues(xbrlReport);

        log.info("Cells [" + counter + " items] saved in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Follows the same per-cell steps as saveCells, but caches one units configuration per role
     * and hands it to findOrCreateValue. Unlike saveCells, it does not prune cleared contexts from
     * the id list or cache and does not erase excess values. It also clears unused units before
     * flagging namespaces.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void saveCellsXls(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells,
                             LruCache<ContextCacheKey, String> contexIdLruCache, Map<String, String> cachedDimensionsDefault,
                             boolean footnoteView, Boolean isOverwriteData) throws NamespaceNotFoundException {

        log.info("Save cells started...");
        Date start = new Date();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();

        String scheme = DEFAULT_SCHEME;
        log.trace("Scheme: " + scheme);

        String identifier = xbrlPackage.getUserDefinedIdForFileName();

        int counter = 0;

        List<String> xbrlContextIs = new ArrayList<>();
        List<PpedProperties.Xbrl.Namespace> namespaceList = new ArrayList<>();
        List<NamespacesService.XbrlXmlNamespace> namespaces = namespaceService.getNamespaces();
        if (!CollectionUtils.isEmpty(namespaces)) {
            for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace : namespaces) {
                namespaceList.add(new PpedProperties.Xbrl.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true));
            }
        }
        Set<String> usedNamespaceUriSet = new HashSet<>();

        // Per-call cache of units configuration by role id. For example, 100 cells spread over 3
        // roles cause 3 role lookups instead of 100. A HashMap accepts a null role id as a key.
        HashMap<Long, UnitsConfiguration> unitConfigurations = new HashMap<>();

        for (AspectCellData aspectCellData : aspectCells) {
            setupDimensionType(aspectCellData);
            boolean isEditable = !cellEditableCheckerService.checkNotEditable(aspectCellData);
            if (!isEditable) {
                log.info("Skip not editable cell: {}", aspectCellData.toShortString());
                continue;
            }

            AspectData tag = aspectCellData.getTagLabel();
            AspectData concept = null;
            if (tag != null) {
                aspectCellData.getAspectDataList().remove(tag);
                concept = aspectCellData.getConceptByTag(tag.getTagSelector());
            } else {
                concept = aspectCellData.getConcept();
            }

            if (aspectCellData.validate()) {
                aspectCellData.prepare();
            }

            String cellValue = aspectCellData.getCellValue();
            Long roleId = aspectCellData.getRoleId();
            // When a role's configuration was not cached yet, it is fetched by role or report and
            // stored.
            UnitsConfiguration unitConfiguration = unitConfigurations.get(roleId);
            if (unitConfiguration == null) {
                log.info("add UnitsConfiguration unitConfiguration for role " + roleId);
                XbrlReportRole xbrlReportRole = this.xbrlReportService.findReportRoleSafe(roleId);
                unitConfiguration = this.unitsConfigurationService.findByRoleOrReport(xbrlReport, xbrlReportRole);
                unitConfigurations.putIfAbsent(roleId, unitConfiguration);
            }

            if (cachedDimensionsDefault == null) {
                cachedDimensionsDefault = getDimensionsDefault();
            }
            Map<String, String> dimensionsDefault = cachedDimensionsDefault;
            // Find or create context
            List<AspectData> aspectDataList = aspectCellData.getAspectDataList();
            log.trace("-----------------------------------------------------------------------");
            log.trace("\n** Aspect data");
            log.trace("-----------------------------------------------------------------------");

            // Same context resolution as in saveCells; the cache passed by the caller is updated
            // in place.
            String xbrlContextId = findOrCreateContext2(xbrlReport, scheme, identifier, aspectCellData, dimensionsDefault, contexIdLruCache);
            xbrlContextIs.add(xbrlContextId);
            log.trace("Found conceptAspect: " + concept);

            String elementLabel = concept.getAspectValue();
            // Passing the cached configuration sends new values without cell unit data through
            // fillValueXls instead of a per-value role lookup.
            XbrlValue xbrlValue = findOrCreateValue(xbrlReport, roleId, concept, cellValue, xbrlContextId, elementLabel, aspectCellData, footnoteView, dimensionsDefault, isOverwriteData, namespaceList, unitConfiguration);

            if (isOverwriteData) {
                // Find footnote
                Long footnoteId = aspectCellData.getFootnoteId();

                // Footnote request
                saveFootnote(xbrlValue, footnoteId);
            }

            if (xbrlValue != null) {
                usedNamespaceUriSet.add(xbrlValue.getElementUri());
            }
            counter++;
        }

        unitService.clearUnusedXbrlUnits();
        // пометка использования неймспейсов
        if (!CollectionUtils.isEmpty(namespaces)) {
            for (NamespacesService.XbrlXmlNamespace namespace : namespaces) {
                if (usedNamespaceUriSet.contains(namespace.getValue())) {
                    namespace.setUsed(true);
                }
            }
            namespaceService.save(namespaces);
        }
        log.info("saveCells:processContexts");
        // Unlike saveCells, the list may still hold ids of contexts removed when a cleared value
        // was their last fact.
        axisService.processContexts(xbrlContextIs);

        log.info("Cells [" + counter + " items] saved in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    // Определение типа данных ремерики или текст
    private void setupDimensionType(AspectCellData aspectCellData) {
        // Each dimension aspect gets its type from the hypercube service by aspect name,
        // overwriting any type already set; the aspect objects are changed in place.
        aspectCellData.getDimensions().forEach(aspectData -> {
            aspectData.setDimensionType(hypercubeService.getDimensionType(aspectData.getAspect()));
        });

    }

    /**
     * Builds the same composite key as findOrCreateValue (element label, report id, context id)
     * and returns what the CRUD lookup returns.
     */
    @Override
    public XbrlValue findValue(String elementLabel, XbrlReport xbrlReport, String xbrlContext) {
        XbrlValueId xbrlValueId = new XbrlValueId(elementLabel, xbrlReport.getId(), xbrlContext);
        return xbrlValueCrudService.find(xbrlValueId);
    }

    /**
     * Decides what to do with one fact. In footnote view it returns the lookup result with no
     * writes. An existing fact is returned unchanged when not overwriting, deleted when the cell
     * is blank, or updated when the value or units differ. A blank cell with no fact returns null;
     * otherwise a new fact is built and created. isOverwriteData is unboxed, so it must not be
     * null once a fact exists.
     */
    private XbrlValue findOrCreateValue(XbrlReport xbrlReport, Long roleId, AspectData concept, String cellValue,
                                        String xbrlContext, String elementLabel,
                                        AspectCellData aspectCellData, boolean footnoteView,
                                        Map<String, String> dimensionsDefault,
                                        Boolean isOverwriteData, List<PpedProperties.Xbrl.Namespace> namespaceList,
                                        UnitsConfiguration unitConfiguration
    ) throws NamespaceNotFoundException {
        XbrlValueId xbrlValueId = new XbrlValueId(elementLabel, xbrlReport.getId(), xbrlContext);

        Date startSearchvalue = new Date();
        XbrlValue xbrlValue = xbrlValueCrudService.find(xbrlValueId);
        // Adds the lookup's elapsed time to the profiler bucket; the same pattern times update and
        // create below.
        Profiler.add("find-value", startSearchvalue);


        // Footnote view performs no write regardless of the cell value, and it may return null.
        if (footnoteView) {
            return xbrlValue;
        }

        if (xbrlValue != null) {
            // value already exists
            if (!isOverwriteData) {
                log.info("Value exists, skip update");
                return xbrlValue;
            }

            // isBlank treats null, empty and whitespace-only input alike, so any of them clears
            // the fact.
            if (StringUtils.isBlank(cellValue)) {
                deleteXbrlValue(xbrlValue);
                // Nulling the report id in the key marks the returned object as deleted; saveCells
                // checks for exactly this.
                xbrlValue.getXbrlValueId().setXbrlReportId(null);

            } else {
                String oldValue = xbrlValue.getValue();
                log.trace("Found xbrlValue with value " + xbrlValue.getValue());
                // Units count as changed only when the cell carries some unit data. For example,
                // stored decimals 2 with unit "RUB" against cell decimals "2" and unit "rub"
                // compare equal after parsing and upper-casing. With an unchanged value, no update
                // happens.
                boolean unitsChanged = hasUnitsData(aspectCellData) && !isSameUnitsData(xbrlValue, aspectCellData);
                if (!Objects.equals(xbrlValue.getValue(), cellValue) || unitsChanged) {
                    // need to update
                    Date startUpdateValue = new Date();
                    // The value is set before the units are filled, so one update call writes
                    // both.
                    xbrlValue.setValue(cellValue);
                    if (hasUnitsData(aspectCellData)) {
                        log.info("hasUnitsData(aspectCellData)");
                        // Overwrites unit, precision and decimals from the cell, so a blank field
                        // among them replaces the stored one with its parsed result.
                        fillUnitAndCreateNew(xbrlReport, aspectCellData, xbrlValue, concept);
                    }
                    XbrlValue updated = xbrlValueCrudService.update(xbrlValue);
                    Profiler.add("update-value", startUpdateValue);
                    log.info("value updated, old value: " + oldValue + ", new value: " + updated.getValue());
                }
            }

        } else { // value not found
            if (StringUtils.isBlank(cellValue)) {
                log.warn("New fact with empty value. Ignored.");
                // A new fact with no value is never created, and nothing else is written for this
                // cell.
                return null; // do nothing
            }
            Date startCreateValue = new Date();
            xbrlValue = new XbrlValue();
            xbrlValue.setXbrlValueId(xbrlValueId);
            xbrlValue.setValue(cellValue);
            // The GUID is built before the fact is persisted; role links and clones are keyed on
            // it.
            xbrlValue.buildGuid();


            // parsing conceptAspect.concept
            String[] parts = elementLabel.split(":");
            String nsPrefix = parts[0];
            // find namespace
            Optional<PpedProperties.Xbrl.Namespace> namespaceOptional = namespaceList.stream().filter(ns -> ns.getPrefix().equals(nsPrefix)).findFirst();
            if (!namespaceOptional.isPresent()) {
                log.error("Namespace not found with prefix " + nsPrefix);
                // The checked exception propagates out of the save method, so the whole batch
                // fails at this cell.
                throw new NamespaceNotFoundException();
            }
            PpedProperties.Xbrl.Namespace namespace = namespaceOptional.get();
            String elementName = parts[1];
            xbrlValue.setElementUri(namespace.getUri());
            xbrlValue.setElementName(elementName);

            // The context hash is the 32-character hex MD5 digest of the context id string.
            String hash = DigestUtils.md5Hex(xbrlContext);
            xbrlValue.setContextIdHash(hash);

            xbrlValue.setDataType(concept.getConceptDataType());

            // Unit source priority: explicit unit fields on the cell first, then the role
            // configuration cached by saveCellsXls, and otherwise a fresh per-role lookup.
            if (hasUnitsData(aspectCellData)) {
                log.info("fillUnitAndCreateNew");
                fillUnitAndCreateNew(xbrlReport, aspectCellData, xbrlValue, concept);
            } else if (unitConfiguration != null) {
                unitService.fillValueXls(xbrlReport.getId(), xbrlValue, unitConfiguration);
            } else {
                // This fallback resolves the role and its units configuration again for every new
                // value.
                XbrlReportRole xbrlReportRole = this.xbrlReportService.findReportRoleSafe(roleId);
                // fill by unit service
                unitService.fillValue(xbrlReport.getId(), xbrlValue,
                        unitsConfigurationService.findByRoleOrReport(xbrlReport, xbrlReportRole));
            }

            // The aspect JSON must be filled before create so it is stored with the fact.
            fillAspectDataJson(xbrlValue, aspectCellData, dimensionsDefault);
            XbrlValue created = xbrlValueCrudService.create(xbrlValue);
            // Presentation roles are saved from the created entity, after it exists.
            presentationDefinitionService.savePresentationDefinitionRolesData(xbrlReport, created, aspectCellData);
            Profiler.add("create-value", startCreateValue);
        }

        // In the create branch this is the local object rather than the returned one; in the
        // delete branch it is the deleted fact with a null report id.
        return xbrlValue;
    }

    /**
     * Copies unit fields from the cell onto the fact, then makes sure the unit exists for the
     * report. Monetary concepts use the "iso4217" prefix, integer, decimal and share concepts use
     * "xbrli", and other data types create no unit. The concept's data type must be non-null for
     * the switch.
     */
    private void fillUnitAndCreateNew(XbrlReport xbrlReport, AspectCellData aspectCellData, XbrlValue xbrlValue, AspectData concept) {
        fillUnitsData(aspectCellData, xbrlValue);

        switch (concept.getConceptDataType()) {
            case MONETARY: {
                unitService.findOrCreateUnit(xbrlReport.getId(), "iso4217", aspectCellData.getUnitId());
                break;
            }
            case INTEGER:
            case DECIMALS:
            case SHARES: {
                unitService.findOrCreateUnit(xbrlReport.getId(), "xbrli", aspectCellData.getUnitId());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores on the fact the same period its context was keyed by, plus the concept and the
     * non-default dimensions. The period follows the rule in findOrCreateContext2: explicit period
     * aspects, else the default period, converted to an instant for instant concepts. The list is
     * ordered period, concept, then dimensions, and then packed.
     */
    public void fillAspectDataJson(XbrlValue xbrlValue, AspectCellData aspectCellData, Map<String, String> dimensionsDefault) {
        ObjectMapper objectMapper = new ObjectMapper();

        AspectData concept = aspectCellData.getConcept();
        // -------------------
        PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
        // Without period aspects on the cell, the reporting default period is used.
        if (periodDates == null) {
            periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
        }
        if (concept.getConceptPeriodType() == PeriodType.INSTANT)
            periodDates = periodDates.toInstant();

        AspectData periodAspect = periodDates.buildAspectData();
        // --------------------
        List<AspectData> dimensions = aspectCellData.getDimensions();
        // Dimensions are filtered against the default map before being stored, as they are for the
        // context hash.
        List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<AspectData> aspectDataList = new ArrayList<>();
        aspectDataList.add(periodAspect);
        aspectDataList.add(concept);
        aspectDataList.addAll(dimensionsWithoutDefaults);
        xbrlValue.setAspectDataList(aspectDataList);
        xbrlValue.packAspectDataList();


    }


    /**
     * The unit id is upper-cased, and precision and decimals are parsed with parseIntSafe. This
     * matches how isSameUnitsData compares, so a stored value later compares equal to the same
     * cell input.
     */
    private void fillUnitsData(AspectCellData aspectCellData, XbrlValue xbrlValue) {
        // Обработка данных единиц измерения. при наличии данных по ед. измерения в выгрузке
        xbrlValue.setXbrlUnit(StringUtils.upperCase(aspectCellData.getUnitId()));
        xbrlValue.setPrecision(TextUtils.parseIntSafe(aspectCellData.getPrecision()));
        xbrlValue.setDecimals(TextUtils.parseIntSafe(aspectCellData.getDecimals()));
    }

    /**
     * True when any of decimals, precision or unit id is non-blank; for example, decimals "2"
     * alone is enough.
     */
    private boolean hasUnitsData(AspectCellData aspectCellData) {
        String[] unitData = {aspectCellData.getDecimals(), aspectCellData.getPrecision(), aspectCellData.getUnitId()};
        return Arrays.stream(unitData).anyMatch(StringUtils::isNotBlank);
    }

    /**
     * All three must match: decimals and precision after parsing, and the unit id upper-cased as it is stored.
     */
    public boolean isSameUnitsData(XbrlValue xbrlValue, AspectCellData aspectCellData) {
        // Objects.equals counts two nulls as equal, so an absent stored field matches a cell field
        // that parses to null.
        boolean decimalsEquals = Objects.equals(xbrlValue.getDecimals(), TextUtils.parseIntSafe(aspectCellData.getDecimals()));
        boolean precisionEquals = Objects.equals(xbrlValue.getPrecision(), TextUtils.parseIntSafe(aspectCellData.getPrecision()));
        boolean unitsEquals = Objects.equals(xbrlValue.getXbrlUnit(), StringUtils.upperCase(aspectCellData.getUnitId()));

        return decimalsEquals && precisionEquals && unitsEquals;
    }

    private void saveFootnote(XbrlValue xbrlValue, Long footnoteId) {
        // TODO must be implemented
    }

    /**
     * Resolves the period for the cell and then finds or creates the matching context. The period
     * comes from the cell's period aspects for its concept, else the default period, turned into
     * an instant when the concept's period type is instant. The concept must be non-null here,
     * unlike in the public findContext.
     */
    public String findOrCreateContext2(XbrlReport xbrlReport, String scheme, String identifier, AspectCellData aspectCellData, Map<String, String> dimensionsDefault, LruCache<ContextCacheKey, String> contexIdLruCache) {
        AspectData concept = aspectCellData.getConcept();
        // -------------------
        AspectData periodAspect = aspectCellData.getPeriodAspect();
        PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
        if (periodDates == null) {
            log.info("PeriodDates.from(xbrlPeriodService.getDefaultPeriod());");
            periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
        }
        if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
            periodDates = periodDates.toInstant();
        }
        // --------------------
        log.trace("** Period date " + periodDates);
        List<AspectData> dimensions = aspectCellData.getDimensions();

        // Hands over all dimensions; defaults are removed only for the hash and stored strings
        // inside findOrCreateContext3.
        return findOrCreateContext3(xbrlReport, scheme, identifier, periodDates, dimensions, periodAspect, dimensionsDefault, contexIdLruCache);
    }

    /**
     * A read-only lookup that never creates a context. It uses the same period rule as
     * findOrCreateContext2 but tolerates a null concept in the instant check. With useKeyCache
     * true, a key absent from the existence sets returns null before the cache or repository is
     * consulted.
     */
    @Override
    public String findContext(XbrlReport xbrlReport, AspectCellData aspectCellData,
                              Map<String, String> dimensionsDefault, LruCache<ContextCacheKey, String> contexIdLruCache, boolean useKeyCache) {

        AspectData concept = aspectCellData.getConcept();
        // -------------------
        PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
        if (periodDates == null) {
            periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
        }
        if (concept != null && concept.getConceptPeriodType() == PeriodType.INSTANT) {
            periodDates = periodDates.toInstant();
        }
        // --------------------
        List<AspectData> dimensions = aspectCellData.getDimensions();
        PeriodType periodType = periodDates.getPeriodType();

        List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensionsWithoutDefaults);
        // Only the dimensions hash is computed here, since it alone keys the lookup.
        String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
        String xbrlContextId = findContext(xbrlReport, periodDates, periodType, dimensionsHash, contexIdLruCache, useKeyCache);
        return xbrlContextId;
    }

    /**
     * Builds three forms of the non-default dimensions: a string stored and traced, a hash that
     * keys lookups, and an open hash computed against the explicit aspect node set. It searches by
     * hash and creates a context when none is found. A newly created id is not put into the LRU
     * cache here; the next cell with the same key reaches the repository query and caches it then.
     */
    private String findOrCreateContext3(XbrlReport xbrlReport, String scheme, String identifier, PeriodDates periodDates,
                                        List<AspectData> dimensions, AspectData periodAspect, Map<String, String> dimensionsDefault, LruCache<ContextCacheKey, String> contexIdLruCache) {
        Date start = new Date();

        log.trace("Search context started...");

        PeriodType periodType = periodDates.getPeriodType();

        List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensionsWithoutDefaults);
        String dimensionsString = XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
        log.trace("** DimensionString ");
        // Splits the stored string on "; " so the trace shows one line per dimension.
        Arrays.stream(dimensionsString.split("; ")).forEach(log::trace);

        String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
        String dimensionsOpenHash = XbrlContextDimension.dimensionsOpenToHash(xbrlContextDimensions,
                conceptInMemoryService.getExplicitAspectNodeSet());

        // Search context
        String xbrlContextId = findContext(xbrlReport, periodDates, periodType, dimensionsHash, contexIdLruCache, false);

        if (xbrlContextId == null) {
            // Need to create context
            Date startCreateContext = new Date();
            log.trace("Context not found");
            // The scenario is built from non-default dimensions only, matching the hash used for
            // lookup.
            XbrlContext newContext = buildNewContext(xbrlReport, scheme, identifier, periodDates, xbrlContextDimensions);
            newContext.setDimensionsHash(dimensionsHash);
            newContext.setDimensionsOpenHash(dimensionsOpenHash);
            newContext.setDimensions(dimensionsString);


            newContext.setAspectDataList(new ArrayList<>());
            // setup period up to .. or instant
            AspectData newPeriodAspect = periodDates.buildAspectData();
            newContext.getAspectDataList().add(newPeriodAspect);
            // add other aspects
            newContext.getAspectDataList().addAll(dimensions);

            newContext.packAspectDataList();
            // ---------------
            XbrlContext createdContext = xbrlContextCrudService.create(newContext);
            // The returned id comes from the created entity, which carries the id generated in
            // buildNewContext.
            xbrlContextId = createdContext.getXbrlContextId().getContextId();
            Profiler.add("create-context", startCreateContext);
        }

        log.trace("Search context compete in " + (new Date().getTime() - start.getTime()) + " msec");

        return xbrlContextId;
    }


    /**
     * The cache key combines report id, period type, epoch millis of the instant (or of start and
     * end), and the dimensions hash. Two cells with the same instant and dimension hash share a
     * key; two durations with equal start but different end do not. Repository misses are not
     * cached, so a repeated miss queries again.
     */
    private String findContext(XbrlReport xbrlReport, PeriodDates periodDates, PeriodType periodType, String dimensionsHash, LruCache<ContextCacheKey, String> contexIdLruCache, boolean useKeyCache) {
        String xbrlContextId;
        Date startFindContext = new Date();

        if (PeriodType.INSTANT.equals(periodType)) {
            Date startFindInstantContext = new Date();

            // The instant key leaves the second date slot null.
            ContextCacheKey contextCacheKey = new ContextCacheKey(xbrlReport.getId(), periodType, periodDates.getInstantDate().getTime(), null, dimensionsHash);
            // A fast negative answer that skips both the LRU cache and the repository.
            if (useKeyCache && !existenceContextKeyInstantSet.contains(contextCacheKey)) {
                return null;
            }
            xbrlContextId = contexIdLruCache.get(contextCacheKey);
            if (xbrlContextId == null) {
                xbrlContextId = getFirstContextId(xbrlContextRepository.findContextIdByPeriodTypeAndDimensionsHashAndInstantDate(
                        periodType,
                        dimensionsHash,
                        periodDates.getInstantDate()));
                // Only hits are cached, so a null never gets stored in the cache.
                if (xbrlContextId != null) {
                    contexIdLruCache.put(contextCacheKey, xbrlContextId);
                }
            }
            Profiler.add("find-instant-context", startFindInstantContext);

        } else if (PeriodType.DURATION.equals(periodType)) {
            Date startFindDurationContext = new Date();

            ContextCacheKey contextCacheKey = new ContextCacheKey(xbrlReport.getId(), periodType, periodDates.getStartDate().getTime(), periodDates.getEndDate().getTime(), dimensionsHash);
            if (useKeyCache && !existenceContextKeyDurationSet.contains(contextCacheKey)) {
                return null;
            }
            xbrlContextId = contexIdLruCache.get(contextCacheKey);
            if (xbrlContextId == null) {
                xbrlContextId = getFirstContextId(xbrlContextRepository.findContextIdByPeriodTypeAndDimensionsHashAndStartDateAndEndDate(
                        periodType,
                        dimensionsHash,
                        periodDates.getStartDate(),
                        periodDates.getEndDate()));
                if (xbrlContextId != null) {
                    contexIdLruCache.put(contextCacheKey, xbrlContextId);
                }
            }
            Profiler.add("find-duration-context", startFindDurationContext);

        } else {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Unknown periodType");
            log.error(ExceptionUtils.getStackTrace(illegalArgumentException));
            throw illegalArgumentException;
        }
        Profiler.add("find-context", startFindContext);

        return xbrlContextId;
    }

    /**
     * Takes the first id in the list's order and ignores any further matches; an empty list gives
     * null.
     */
    private String getFirstContextId(List<String> contextIds) {
        return contextIds.stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Assembles an unsaved context with a fresh id, the given scheme and identifier, and period
     * fields by type. The scenario is set only when non-default dimensions exist. A period type
     * that is neither instant nor duration leaves the period fields unset.
     */
    private XbrlContext buildNewContext(XbrlReport xbrlReport, String scheme, String identifier, PeriodDates periodDates,
                                        List<XbrlContextDimension> xbrlContextDimensions) {
        XbrlContext xbrlContext = new XbrlContext();
        xbrlContext.setScheme(scheme);
        xbrlContext.setIdentifier(identifier);

        String guid = generateContextId();
        XbrlContextId xbrlContextId = new XbrlContextId(guid, xbrlReport.getId());
        xbrlContext.setXbrlContextId(xbrlContextId);

        if (!xbrlContextDimensions.isEmpty()) {
            xbrlContext.setScenario(XbrlContextDimension.buildScenario(xbrlContextDimensions));
        }

        if (periodDates.getPeriodType().equals(PeriodType.INSTANT)) {
            xbrlContext.setPeriodType(PeriodType.INSTANT);
            xbrlContext.setInstantDate(periodDates.getInstantDate());
        } else if (periodDates.getPeriodType().equals(PeriodType.DURATION)) {
            xbrlContext.setPeriodType(PeriodType.DURATION);
            xbrlContext.setStartDate(periodDates.getStartDate());
            xbrlContext.setEndDate(periodDates.getEndDate());
        }
        return xbrlContext;
    }


    @Override
    public String generateContextId() {
        // A random UUID prefixed with "a", 37 characters in all; the letter keeps the id from
        // starting with a digit, which an XML ID may not do.
        return "a" + UUID.randomUUID().toString();
    }

    @Override
    public void initExistenceContextCache() {

        // Assigning new sets replaces the references rather than filling the old sets; only
        // lookups with useKeyCache true read them.
        existenceContextKeyInstantSet = new HashSet<>(xbrlContextRepository.findAllContextIdCacheForInstant());
        existenceContextKeyDurationSet = new HashSet<>(xbrlContextRepository.findAllContextIdCacheForDuration());
    }

    /**
     * Resolves every system id first, so an unknown one fails the call before anything is deleted.
     * It then gathers values per role. With delete true, it deletes those values and every aspect
     * node member of every checked role, inside one logged action. It returns the roles that had
     * values, so delete false works as a check only.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public List<XbrlReportRole> deleteValuesByRole(List<String> roleSystemIdsToCheck, boolean delete) throws NotFoundException {
        // Null or empty input returns an empty list without logging anything.
        if (roleSystemIdsToCheck == null || roleSystemIdsToCheck.isEmpty()) return new ArrayList<>();

        List<XbrlReportRole> rolesToCheck = new ArrayList<>();
        XbrlReportRole role;
        for (String sId : roleSystemIdsToCheck) {
            try {
                role = this.xbrlReportService.findReportRoleBySystemId(sId);
                rolesToCheck.add(role);
            } catch (NotFoundException e) {
                log.error(String.format("Роль с systemId = %s не найдена", sId));
                // A separate begin/end pair records just this failure, closed at once with an
                // error state.
                long operId = loggerAPIService.logActionBegin(PPEDActions.PPED_REPORT_EDIT, PPEDActions.getExtName(), applicationProperties.getVersion());
                loggerAPIService.logActionEnd(operId, String.format("Роль с systemId = %s не найдена", sId), ActionStates.ACTION_ERROR.Id());
                throw e;
            }
        }

        Map<XbrlReportRole, List<XbrlValue>> valueRoles = fetchValuesToDelete(rolesToCheck);

        if (delete) {
            long operId = loggerAPIService.logActionBegin(PPEDActions.PPED_REPORT_EDIT, PPEDActions.getExtName(), applicationProperties.getVersion());
            List<XbrlValue> valuesToErase = valueRoles.values().stream()
                    .flatMap(List::stream)
                    .collect(Collectors.toList());
            // A value may belong to several roles, so duplicates are removed using XbrlValue's
            // equals before each deletion.
            valuesToErase.stream().distinct().forEach(this::deleteXbrlValue);

            // Member deletion covers every checked role, including roles that had no values.
            for (XbrlReportRole r : rolesToCheck) {
                if (r.getAspectNodeMembers() != null) {
                    List<String> commonIds = r.getAspectNodeMembers().stream().map(AspectNodeMember::getCommonId).collect(Collectors.toList());
                    for (String id : commonIds) {
                        this.aspectNodeService.deleteMember(r.getId(), id);
                    }
                }

            }

            loggerAPIService.logActionEnd(operId, "Значения в скрытых разделах успешно удалены.", ActionStates.EXECUTED.Id());
        }
        // Only roles with at least one value appear as keys, so the result is exactly those roles.
        return valueRoles.keySet().stream().distinct().collect(Collectors.toList());
    }

    @Transactional("cacheTransactionManager")
    @Override
    public Map<XbrlReportRole, List<XbrlValue>> fetchValuesToDelete(List<XbrlReportRole> rolesToCheck) {
        Map<XbrlReportRole, List<XbrlValue>> valuesToErase = new HashMap<>();

        if (rolesToCheck == null || rolesToCheck.isEmpty()) return valuesToErase;
        for (XbrlReportRole xbrlReportRole : rolesToCheck) {
            List<XbrlValue> valuesByRole = valuesByRole(xbrlReportRole.getSystemId());
            if (!valuesByRole.isEmpty()) {
                valuesToErase.putIfAbsent(xbrlReportRole, new ArrayList<>());
                valuesToErase.compute(xbrlReportRole, (key, val) -> {
                    if (val != null) {
                        val.addAll(valuesByRole);
                    }
                    return val;
                });
            }
        }
        return valuesToErase;
    }

    @Override
    public int valuesByRoleCount(String roleSystemID) {
        // Counts by building the full list, so it costs the same as valuesByRole.
        return valuesByRole(roleSystemID).size();
    }

    /**
     * Loads the role map and every stored value. It keeps concepts whose role set contains the
     * given role, case-insensitively, and collects the values whose element label matches such a
     * concept, also case-insensitively. Every value is scanned once per matching concept.
     */
    @Override
    public List<XbrlValue> valuesByRole(String roleSystemID) {
        List<XbrlValue> result = new ArrayList<>();

        XbrlRoleService.RoleMap roleMap = xbrlRoleService.getTlbRoleMap();
        List<XbrlValue> values = xbrlValueCrudService.list();
        // Concept-to-roles entries reduced to those naming this role.
        Map<String, Set<String>> valueRoles = roleMap.getConceptRoleMap().entrySet().stream()
                .filter(stringSetEntry -> stringSetEntry.getValue().stream()
                        .anyMatch(role -> StringUtils.equalsIgnoreCase(role, roleSystemID))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        for (Map.Entry<String, Set<String>> valueRole : valueRoles.entrySet()) {
            List<XbrlValue> expectedValues = values.stream()
                    .filter(value -> StringUtils.equalsIgnoreCase(value.getXbrlValueId().getElementLabel(), valueRole.getKey()))
                    .collect(Collectors.toList());

            if (!expectedValues.isEmpty() && valueRole.getValue().stream().anyMatch(s -> StringUtils.equalsIgnoreCase(roleSystemID, s))) {
                result.addAll(expectedValues);
            }
        }
        return result;
    }

    @Override
    public List<String> rolesByValue(XbrlValue xbrlValue) {
        // Roles come from the value's aspect list via the role map and are copied into a new
        // mutable list.
        return new ArrayList<>(xbrlRoleService.getTlbRoleMap().findRoles(xbrlValue.getAspectDataList()));
    }

    @Override
    public void clearExistenceContextCache() {
        // Clears the sets in place; afterwards every useKeyCache lookup returns null until
        // initExistenceContextCache runs again.
        existenceContextKeyInstantSet.clear();
        existenceContextKeyDurationSet.clear();
    }

    @Override
    public XbrlValue findValue(XbrlReport xbrlReport, AspectCellData aspectCellData) {

        if (xbrlReport.getXbrlReportRoles().isEmpty()) return null;

        Map<String, String> dimensionsDefault = getDimensionsDefault();
        String contextId = findContext(xbrlReport, aspectCellData, dimensionsDefault,
                new LruCache<>(100), false);

        AspectData concept = aspectCellData.getConcept();
        XbrlValue xbrlValue = findValue(concept.getAspectValue(), xbrlReport, contextId);
        return xbrlValue;
    }

    @Override
    public Set<String> movePeriodsData(ContextPeriod existingContextPeriod, ContextPeriod newContextPeriod, boolean createForDefault) {
        Set<String> movedContextIdSet = new HashSet<>();

        Date existingStartDate = existingContextPeriod.getStartDate();
        Date existingEndDate = existingContextPeriod.getEndDate();

        Date newStartDate = newContextPeriod.getStartDate();
        Date newEndDate = newContextPeriod.getEndDate();
        // перенос контекстов на начало нового периода
        PeriodDates currentDefaultDuration = PeriodDates.buildDuration(existingStartDate, existingContextPeriod.getEndDate());
        PeriodDates newDefaultDuration = PeriodDates.buildDuration(newStartDate, newContextPeriod.getEndDate());
        moveDataByContextPeriod(currentDefaultDuration, newDefaultDuration, createForDefault, movedContextIdSet);

        // The instant for opening balances is taken one day before the period start.
        PeriodDates currentDefaultInstant = PeriodDates.buildInstant(DateUtils.addDays(existingStartDate, -1));
        PeriodDates newDefaultInstant = PeriodDates.buildInstant(DateUtils.addDays(newStartDate, -1));
        moveDataByContextPeriod(currentDefaultInstant, newDefaultInstant, createForDefault, movedContextIdSet);
        // перенос контекстов на конец старого периода
        currentDefaultInstant = PeriodDates.buildInstant(DateUtils.truncate(existingEndDate, Calendar.DAY_OF_MONTH));
        newDefaultInstant = PeriodDates.buildInstant(DateUtils.truncate(newEndDate, Calendar.DAY_OF_MONTH));
        moveDataByContextPeriod(currentDefaultInstant, newDefaultInstant, createForDefault, movedContextIdSet);
        // если старый период не в начале года, то перенос контекстов на начало года
        if (!DateUtils.isSameDay(existingStartDate, DateUtils.truncate(existingStartDate, Calendar.YEAR))
                && !DateUtils.isSameDay(newStartDate, DateUtils.truncate(newStartDate, Calendar.YEAR))) {
            Date existingStartYearDate = DateUtils.truncate(existingStartDate, Calendar.YEAR);
            Date newStartYearDate = DateUtils.truncate(newStartDate, Calendar.YEAR);

            currentDefaultDuration = PeriodDates.buildDuration(existingStartYearDate, existingContextPeriod.getEndDate());
            newDefaultDuration = PeriodDates.buildDuration(newStartYearDate, newContextPeriod.getEndDate());
            moveDataByContextPeriod(currentDefaultDuration, newDefaultDuration, createForDefault, movedContextIdSet);
            currentDefaultInstant = PeriodDates.buildInstant(DateUtils.addDays(existingStartYearDate, -1));
            newDefaultInstant = PeriodDates.buildInstant(DateUtils.addDays(newStartYearDate, -1));
            moveDataByContextPeriod(currentDefaultInstant, newDefaultInstant, createForDefault, movedContextIdSet);
        }
        return movedContextIdSet;
    }

    @Override
    public void deletePeriodsData(List<XbrlPeriod> periods) {
        periods.forEach(period -> {
            PeriodDates duration = PeriodDates.buildDuration(period.getStart(), period.getEnd());
            deleteDataByContextPeriod(duration);
            PeriodDates instant = PeriodDates.buildInstant(DateUtils.addDays(period.getStart(), -1));
            deleteDataByContextPeriod(instant);
        });
    }

    @Override
    public void deleteDataByContext(XbrlContext xbrlContext) {
        List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(xbrlContext.getXbrlContextId().getContextId());
        xbrlValueList.forEach(xbrlValue -> {
            if (xbrlValue == null) return;
            if (StringUtils.isNotBlank(xbrlValue.getId())) {
                List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                // delete footnotes
                xbrlFootnoteCrudService.deleteFound(footnoteList);
            }
            // delete valuerole links
            xbrlValueRoleRepository.deleteAllByGuid(xbrlValue.getGuid());

            xbrlValueCrudService.deleteFound(xbrlValue);
        });

        xbrlContextRepository.delete(xbrlContext);
        log.info("Removed context {} with {} facts", xbrlContext.getXbrlContextId().getContextId(), xbrlValueList.size());
    }

    /**
     * Applies the same per-value cleanup to every context of the given period; contexts are
     * deleted only after all their values.
     */
    private void deleteDataByContextPeriod(PeriodDates periodDates) {
        List<XbrlContext> contextList = xbrlContextCrudService.findByPeriodDates(periodDates);
        contextList.forEach(context -> {
            if (context == null) return;
            List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(context.getXbrlContextId().getContextId());
            xbrlValueList.forEach(xbrlValue -> {
                if (xbrlValue == null) return;
                if (StringUtils.isNotBlank(xbrlValue.getId())) {
                    List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                    // delete footnotes
                    xbrlFootnoteCrudService.deleteFound(footnoteList);
                }
                // delete valuerole links
                xbrlValueRoleRepository.deleteAllByGuid(xbrlValue.getGuid());

                xbrlValueCrudService.deleteFound(xbrlValue);
            });
        });
        contextList.forEach(context -> xbrlContextRepository.delete(context));
    }

    /**
     * Rewrites the dates of each context of the old period and records its id so later steps skip
     * it. With createForDefault, a duration context is also cloned under a new id whose start
     * moves to the first day of its year. Each value is copied into the clone and then deleted
     * from the original. Role links, and footnotes for values with an id, are copied as well. The
     * original context is not deleted explicitly when it has values; deleteXbrlValue removes it
     * once its last value is gone.
     */
    private void moveDataByContextPeriod(PeriodDates oldPeriodDates, PeriodDates newPeriodDates, boolean createForDefault, Set<String> movedContextIdSet) {
        List<XbrlContext> contextList = xbrlContextCrudService.findByPeriodDates(oldPeriodDates);
        contextList.forEach(context -> {
            if (context == null || context.getXbrlContextId() == null) return;
            // Skips a context already moved by an earlier step in the same movePeriodsData call.
            if (!CollectionUtils.isEmpty(movedContextIdSet) && movedContextIdSet.contains(context.getXbrlContextId().getContextId())) {
                log.info("Перенос контекстов при изменении контекстного периода. Попытка повторного переноса контекста.");
                return;
            }
            PeriodType periodType = context.getPeriodType();
            if (periodType.equals(PeriodType.DURATION)) {
                context.setStartDate(newPeriodDates.getStartDate());
                context.setEndDate(newPeriodDates.getEndDate());
            } else if (periodType.equals(PeriodType.INSTANT)) {
                context.setInstantDate(newPeriodDates.getInstantDate());
            } else {
                throw new IllegalArgumentException("Wrong periodType");
            }
            // Saved before cloning, so the clone starts from the new dates.
            xbrlContextRepository.save(context);
            movedContextIdSet.add(context.getXbrlContextId().getContextId());

            // Instant contexts are only moved, never cloned.
            if (createForDefault && !periodType.equals(PeriodType.INSTANT)) {
                XbrlContext xbrlCloneContext = null;
                try {
                    // A deep copy through a JSON round trip; if it fails, this context stays moved
                    // but gets no clone.
                    xbrlCloneContext = objectMapper.readValue(objectMapper.writeValueAsString(context), XbrlContext.class);
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    return;
                }
                if (xbrlCloneContext == null) {
                    log.warn("Manual clone is not implemented");
                    return;
                }
                // The aspect JSON is set from the original after the round trip.
                xbrlCloneContext.setAspectDataJson(context.getAspectDataJson());

                String contextId = "a" + UUID.randomUUID().toString();
                xbrlCloneContext.getXbrlContextId().setContextId(contextId);
                // The clone's start becomes the first day of the same year while its end stays the
                // moved end date.
                xbrlCloneContext.setStartDate(DateUtils.truncate(xbrlCloneContext.getStartDate(), Calendar.YEAR));
                List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(context.getXbrlContextId().getContextId());

                // A context without values is swapped for its clone at once.
                if (CollectionUtils.isEmpty(xbrlValueList)) {
                    xbrlContextRepository.save(xbrlCloneContext);
                    xbrlContextRepository.delete(context);
                    return;
                }

                xbrlValueList.forEach(xbrlValue -> {
                    if (xbrlValue == null) return;

                    XbrlValue xbrlCloneValue;
                    try {
                        xbrlCloneValue = objectMapper.readValue(objectMapper.writeValueAsString(xbrlValue), XbrlValue.class);
                    } catch (IOException e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                        return;
                    }
                    xbrlCloneValue.setAspectDataJson(xbrlValue.getAspectDataJson());

                    // The copied value is rekeyed to the clone context.
                    xbrlCloneValue.getXbrlValueId().setXbrlContextId(contextId);
                    // The old GUID is kept before rebuilding so the original's role links can be
                    // found.
                    String oldGuid = xbrlCloneValue.getGuid();
                    xbrlCloneValue.buildGuid();
                    // A value without an id has no footnotes to copy, so only its role links move.
                    if (StringUtils.isBlank(xbrlValue.getId())) {
                        copyXbrlValueRoleLinkAndSave(xbrlCloneValue, oldGuid);
                        deleteXbrlValue(xbrlValue);
                        return;
                    }
                    // The new fact id is shared by the copied value and all its copied footnotes.
                    String footnoteFactId = "a" + UUID.randomUUID().toString();
                    xbrlCloneValue.setId(footnoteFactId);

                    List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                    if (CollectionUtils.isEmpty(footnoteList)) {
                        copyXbrlValueRoleLinkAndSave(xbrlCloneValue, oldGuid);
                        deleteXbrlValue(xbrlValue);
                        return;
                    }
                    footnoteList.forEach(xbrlFootnote -> {
                        if (xbrlFootnote == null) return;

                        XbrlFootnote xbrlCloneFootnote = null;
                        try {
                            xbrlCloneFootnote = objectMapper.readValue(objectMapper.writeValueAsString(xbrlFootnote), XbrlFootnote.class);
                        } catch (IOException e) {
                            log.error(ExceptionUtils.getStackTrace(e));
                            return;
                        }

                        String uuid = "a" + UUID.randomUUID().toString();
                        xbrlCloneFootnote.setId(uuid);
                        // Each footnote copy points at the new fact id and the clone context.
                        xbrlCloneFootnote.setFootnoteFactId(footnoteFactId);
                        xbrlCloneFootnote.setContext(contextId);
                        xbrlFootnoteCrudService.create(xbrlCloneFootnote);
                    });
                    copyXbrlValueRoleLinkAndSave(xbrlCloneValue, oldGuid);
                    deleteXbrlValue(xbrlValue);
                });
                // The clone context is saved after all its values have been copied.
                xbrlContextRepository.save(xbrlCloneContext);
            }
        });
    }


    /**
     * Saves the value through update, then copies every role link found under the old GUID to the
     * value's current GUID with a fresh id. It returns early for a null value, or when both the
     * current and old GUID are blank.
     */
    private void copyXbrlValueRoleLinkAndSave(XbrlValue xbrlValue, String oldGuid) {
        if (xbrlValue == null || (StringUtils.isBlank(xbrlValue.getGuid()) && StringUtils.isBlank(oldGuid))) return;

        xbrlValueCrudService.update(xbrlValue);
        List<XbrlValueRole> valueRoleList = xbrlValueRoleRepository.findAllByGuid(oldGuid);
        if (CollectionUtils.isEmpty(valueRoleList)) return;

        valueRoleList.forEach(xbrlValueRole -> {
            if (xbrlValueRole == null) return;

            XbrlValueRole xbrlValueRoleClone = new XbrlValueRole();
            xbrlValueRoleClone.setId("a" + UUID.randomUUID().toString());
            xbrlValueRoleClone.setXbrlValue(xbrlValue);
            xbrlValueRoleClone.setGuid(xbrlValue.getGuid());
            xbrlValueRoleClone.setRoleSystemId(xbrlValueRole.getRoleSystemId());
            xbrlValueRoleRepository.save(xbrlValueRoleClone);
        });
    }

    @Transactional("cacheTransactionManager")
    @Override
    public void deleteXbrlValue(XbrlValue xbrlValue) {
        // Deletes in a fixed order: footnotes when the value has an id, role links by GUID, the
        // value by its key, then its context if no values remain. Any failure is rethrown as a
        // RuntimeException, which Spring treats as a rollback reason by default.
        if (xbrlValue == null) return;

        XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();
        try {
            if (StringUtils.isNotBlank(xbrlValue.getId())) {
                List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                // delete footnotes
                xbrlFootnoteCrudService.deleteFound(footnoteList);
            }
            // delete valuerole links
            List<XbrlValueRole> valueroles = xbrlValueRoleRepository.findAllByGuid(xbrlValue.getGuid());
            valueroles.forEach(xbrlValueRole -> xbrlValueRoleRepository.delete(xbrlValueRole));
            // delete value
            if (xbrlValueId == null) return;

            xbrlValueCrudService.delete(xbrlValueId);
            String xbrlContextId = xbrlValueId.getXbrlContextId();
            // Queried after the delete, so an empty result means the deleted value was the
            // context's last one.
            List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(xbrlContextId);
            if (CollectionUtils.isEmpty(xbrlValueList)) {
                // The context key uses the value's report id, read before saveCells nulls it as
                // the cleared marker.
                xbrlContextCrudService.delete(new XbrlContextId(xbrlContextId, xbrlValueId.getXbrlReportId()));
            }

        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("DELETE_XBRL_VALUE_ERROR", e);
        }
    }

}
