/*
 * Saves edited table cells as XBRL facts and contexts, and moves or deletes stored data when a
 * reporting period changes. Both save methods run each cell through the same pipeline. First the
 * dimension types are set and the editability check runs. Then findOrCreateContext2 finds or
 * builds the context from the period and the non-default dimensions, and findOrCreateValue
 * creates, updates or deletes the fact keyed by element label, report id and context id. Context
 * lookups go through a caller-supplied LRU cache and then the repository. The two existence sets
 * are shared service state that initExistenceContextCache must fill before lookups with
 * useKeyCache can succeed. movePeriodsData and deletePeriodsData select contexts by exact period
 * dates and rewrite or remove them together with their facts, footnotes and role links.
 */
package ru.ixravik.xbrl.converter.service.import_export;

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

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.converter.repository.XbrlContextRepository;
import ru.ixravik.xbrl.converter.repository.XbrlUnitRepository;
import ru.ixravik.xbrl.converter.repository.XbrlValueRoleRepository;
import ru.ixravik.xbrl.converter.service.CellEditableCheckerService;
import ru.ixravik.xbrl.converter.service.ConceptInMemoryService;
import ru.ixravik.xbrl.converter.service.NamespacesService;
import ru.ixravik.xbrl.converter.service.UnitService;
import ru.ixravik.xbrl.converter.service.UnitsConfigurationService;
import ru.ixravik.xbrl.converter.service.XbrlDimensionService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.AspectUtils;
import ru.ixravik.xbrl.converter.utils.LruCache;
import ru.ixravik.xbrl.converter.utils.Profiler;
import ru.ixravik.xbrl.converter.utils.TextUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@Service
public class EditXbrlServiceImpl implements EditXbrlService {

    private final static Logger log = LoggerFactory.getLogger(EditXbrlServiceImpl.class);

    /**
     * Entity identifier scheme given to every context built by the save methods; the identifier
     * next to it comes from the package's getOgrn value.
     */
    public static final String DEFAULT_SCHEME = "http://www.ixravik.ru";

    @Autowired
    private ConfigProperties configProperties;
    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;
    @Autowired
    private XbrlContextRepository xbrlContextRepository;
    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private GaugeService gaugeService;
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

    /**
     * Keys of contexts known to exist, one set per period type. initExistenceContextCache replaces
     * them and clearExistenceContextCache empties them. findContext reads them only when
     * useKeyCache is true. Both start empty, so a keyed lookup before initialization returns null
     * for every key.
     */
    private Set<ContextCacheKey> existenceContextKeyInstantSet = new HashSet<>();
    private Set<ContextCacheKey> existenceContextKeyDurationSet = new HashSet<>();

    /**
     * Reads the dimension defaults from the static structure JSON of the first role of the last
     * package's report. The result is an empty map when that report has no roles, and null when
     * the JSON cannot be parsed. The save methods call this lazily and reuse the result for the
     * rest of the batch.
     */
    @Override
    public Map<String, String> getDimensionsDefault() {

        Date start = new Date();
        ObjectMapper objectMapper = new ObjectMapper();
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();
        if (xbrlReport.getXbrlReportRoles().isEmpty()) {
            return new HashMap<>();
        }
        // Only the first role's structure is read; defaults defined on other roles are not merged
        // in.
        XbrlReportRole xbrlReportRole = xbrlReport.getXbrlReportRoles().get(0);
        try {
            String roleJson = xbrlReportRole.getStaticStructureJson();
            TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(new StringReader(roleJson), TableLinkBaseStructure.class);
            log.trace("Extracted default dimensions in " + (new Date().getTime() - start.getTime()) + " msec");
            Map<String, String> dimensionsDefault = tableLinkBaseStructure.getDimensionsDefault();
            return dimensionsDefault;
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // When this returns null inside saveCells, cachedDimensionsDefault stays null, so the
            // next cell triggers the lookup again.
            return null;
        }
    }

    /**
     * Convenience entry point: it uses a fresh LRU cache of 5000 context ids, passes null so the
     * defaults are fetched on first use, and overwrites existing facts.
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public void saveCells(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells, boolean footnoteView)
            throws NamespaceNotFoundException {
        saveCells(xbrlPackage, aspectCells, new LruCache<>(5000), null, footnoteView, true);
    }

    /**
     * Processes cells in list order and keeps only the editable ones. For each cell it resolves
     * the concept, finds or creates a context and then finds or creates the fact. After the loop
     * it flags namespaces whose URI was used, clears unused units and hands every context id to
     * the axis service. The caller owns contexIdLruCache, so one cache can span several calls.
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public void saveCells(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells, LruCache<ContextCacheKey, String> contexIdLruCache,
                          Map<String, String> cachedDimensionsDefault, boolean footnoteView, Boolean isOverwriteData)
            throws NamespaceNotFoundException {

        log.info("Save cells started...");
        Date start = new Date();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();
        String scheme = DEFAULT_SCHEME;
        log.trace("Scheme: " + scheme);
        String identifier = xbrlPackage.getOgrn();
        int counter = 0;
        List<String> xbrlContextIs = new ArrayList<>();
        // Prefix-to-URI list that findOrCreateValue uses to turn a label such as prefix:Name into
        // an element URI. With no stored namespaces the list is empty, and creating any new fact
        // then throws NamespaceNotFoundException.
        List<ConfigProperties.Namespace> namespaceList = new ArrayList<>();
        List<NamespacesService.XbrlXmlNamespace> namespaces = namespaceService.getNamespaces();
        if (!CollectionUtils.isEmpty(namespaces)) {
            for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace : namespaces) {
                namespaceList.add(new ConfigProperties.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true));
            }
        }
        // Collects the element URIs of facts touched in this batch so that the matching namespace
        // entries can be marked used afterwards.
        Set<String> usedNamespaceUriSet = new HashSet<>();
        for (AspectCellData aspectCellData : aspectCells) {
            // Each dimension gets its type from the hypercube service before the cell is checked
            // or its context is built.
            setupDimensionType(aspectCellData);
            boolean isEditable = !cellEditableCheckerService.checkNotEditable(aspectCellData);
            if (!isEditable) {
                log.info("Skip not editable cell: {}", aspectCellData.toShortString());
                continue;
            }
            // When a tag label is present, it is removed from the aspect list before that list
            // feeds context and aspect-JSON building, and the concept is chosen by the tag's
            // selector instead of by getConcept.
            AspectData tag = aspectCellData.getTagLabel();
            AspectData concept = null;
            if (tag != null) {
                aspectCellData.getAspectDataList().remove(tag);
                concept = aspectCellData.getConceptByTag(tag.getTagSelector());
            } else {
                concept = aspectCellData.getConcept();
            }
            // prepare runs only for cells that validate; a cell that fails validation continues to
            // be saved with its data as it came in.
            if (aspectCellData.validate()) {
                aspectCellData.prepare();
            }
            String cellValue = aspectCellData.getCellValue();
            Long roleId = aspectCellData.getRoleId();
            // Defaults are fetched at most once per call while the lookup returns non-null; every
            // later cell reuses the same map.
            if (cachedDimensionsDefault == null) {
                cachedDimensionsDefault = getDimensionsDefault();
            }
            Map<String, String> dimensionsDefault = cachedDimensionsDefault;
            List<AspectData> aspectDataList = aspectCellData.getAspectDataList();

            log.trace("-----------------------------------------------------------------------");
            log.trace("\n** Aspect data");
            aspectDataList.stream().forEach(a -> log.trace(String.format("Type %s, Aspect %s, AspectValue %s, ConceptPeriodType %s",
                    a.getType(), a.getAspect(), a.getAspectValue(), a.getConceptPeriodType())));
            log.trace("-----------------------------------------------------------------------");
            // The context must exist before the fact, because its id is part of the fact's key and
            // of its stored hash.
            String xbrlContextId = findOrCreateContext2(xbrlReport, scheme, identifier, aspectCellData, dimensionsDefault, contexIdLruCache);
            // One entry is added per saved cell, so the same context id can appear many times in
            // this list.
            xbrlContextIs.add(xbrlContextId);
            log.trace("Found conceptAspect: " + concept);
            String elementLabel = concept.getAspectValue();
            XbrlValue xbrlValue = findOrCreateValue(xbrlReport, roleId, concept, cellValue, xbrlContextId, elementLabel, aspectCellData, footnoteView, dimensionsDefault, isOverwriteData, namespaceList, null);
            if (isOverwriteData) {
                saveFootnote(xbrlValue, aspectCellData.getFootnoteId());
            }
            // The result is null when a new cell had a blank value and was ignored, so nothing is
            // recorded for it.
            if (xbrlValue != null) {
                usedNamespaceUriSet.add(xbrlValue.getElementUri());
            }
            counter++;
        }
        // Flags are only ever raised here, never cleared, and the whole namespace list is saved
        // even when no flag changed.
        if (!CollectionUtils.isEmpty(namespaces)) {
            for (NamespacesService.XbrlXmlNamespace namespace : namespaces) {
                if (usedNamespaceUriSet.contains(namespace.getValue())) {
                    namespace.setUsed(true);
                }
            }
            namespaceService.save(namespaces);
        }

        // Unit clean-up and context processing run once after all cells, not per cell.
        unitService.clearUnusedXbrlUnits();
        axisService.processContexts(xbrlContextIs);
        log.info("Cells [" + counter + " items] saved in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Same pipeline as saveCells, but it resolves one UnitsConfiguration per role id and passes it
     * on. New facts without explicit unit data are therefore filled by fillValueXls instead of
     * fillValue. Units are cleared before namespaces are saved, and aspect data is not traced.
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public void saveCellsXls(
            XbrlPackage xbrlPackage,
            List<AspectCellData> aspectCells,
            LruCache<ContextCacheKey, String> contexIdLruCache,
            Map<String, String> cachedDimensionsDefault,
            boolean footnoteView,
            Boolean isOverwriteData) throws NamespaceNotFoundException {

        log.info("Save cells started...");
        Date start = new Date();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();
        String scheme = DEFAULT_SCHEME;
        log.trace("Scheme: " + scheme);
        String identifier = xbrlPackage.getOgrn();
        int counter = 0;
        List<String> xbrlContextIs = new ArrayList<>();
        List<ConfigProperties.Namespace> namespaceList = new ArrayList<>();
        List<NamespacesService.XbrlXmlNamespace> namespaces = namespaceService.getNamespaces();
        if (!CollectionUtils.isEmpty(namespaces)) {
            for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace : namespaces) {
                namespaceList.add(new ConfigProperties.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true));
            }
        }
        Set<String> usedNamespaceUriSet = new HashSet<>();
        // Per-call cache of unit configurations keyed by role id, so each role is looked up once
        // per batch.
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
            // If findByRoleOrReport returns null, null is stored; a later get for that role sees
            // null again and repeats the lookup.
            UnitsConfiguration unitConfiguration = unitConfigurations.get(roleId);
            if (unitConfiguration == null) {
                log.info("add UnitsConfiguration unitConfiguration for role " + roleId);
                XbrlReportRole xbrlReportRole = xbrlReportService.findReportRoleSafe(roleId);
                unitConfiguration = unitsConfigurationService.findByRoleOrReport(xbrlReport, xbrlReportRole);
                unitConfigurations.putIfAbsent(roleId, unitConfiguration);
            }
            if (cachedDimensionsDefault == null) {
                cachedDimensionsDefault = getDimensionsDefault();
            }
            Map<String, String> dimensionsDefault = cachedDimensionsDefault;
            aspectCellData.getAspectDataList();

            log.trace("-----------------------------------------------------------------------");
            log.trace("\n** Aspect data");
            log.trace("-----------------------------------------------------------------------");
            String xbrlContextId = findOrCreateContext2(xbrlReport, scheme, identifier, aspectCellData, dimensionsDefault, contexIdLruCache);
            xbrlContextIs.add(xbrlContextId);
            log.trace("Found conceptAspect: " + concept);
            String elementLabel = concept.getAspectValue();
            XbrlValue xbrlValue = findOrCreateValue(xbrlReport,
                    roleId,
                    concept,
                    cellValue,
                    xbrlContextId,
                    elementLabel,
                    aspectCellData,
                    footnoteView,
                    dimensionsDefault,
                    isOverwriteData,
                    namespaceList,
                    unitConfiguration);
            if (isOverwriteData) {
                saveFootnote(xbrlValue, aspectCellData.getFootnoteId());
            }
            if (xbrlValue != null) {
                usedNamespaceUriSet.add(xbrlValue.getElementUri());
            }
            counter++;
        }
        unitService.clearUnusedXbrlUnits();
        if (!CollectionUtils.isEmpty(namespaces)) {
            for (NamespacesService.XbrlXmlNamespace namespace : namespaces) {
                if (usedNamespaceUriSet.contains(namespace.getValue())) {
                    namespace.setUsed(true);
                }
            }
            namespaceService.save(namespaces);
        }
        log.info("saveCells:processContexts");
        axisService.processContexts(xbrlContextIs);
        log.info("Cells [" + counter + " items] saved in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Asks the hypercube service for each dimension's type by its aspect name and stores it on the
     * aspect in place.
     */
    private void setupDimensionType(AspectCellData aspectCellData) {
        aspectCellData.getDimensions().forEach(aspectData -> {
            aspectData.setDimensionType(hypercubeService.getDimensionType(aspectData.getAspect()));
        });
    }

    /**
     * Direct lookup by the fact's composite key: element label, report id and context id.
     */
    @Override
    public XbrlValue findValue(String elementLabel, XbrlReport xbrlReport, String xbrlContext) {
        XbrlValueId xbrlValueId = new XbrlValueId(elementLabel, xbrlReport.getId(), xbrlContext);
        XbrlValue xbrlValue = xbrlValueCrudService.find(xbrlValueId);
        return xbrlValue;
    }

    /**
     * Chooses one of six outcomes. In footnote view the existing fact or null is returned
     * untouched. An existing fact is left alone without overwrite, deleted on a blank cell, or
     * updated when its value or units differ. A new blank cell is ignored and returns null.
     * Otherwise a new fact is built, given units and aspect JSON, and created. The returned object
     * is the fact as it stood after the chosen step.
     */
    private XbrlValue findOrCreateValue(
            XbrlReport xbrlReport,
            Long roleId,
            AspectData concept,
            String cellValue,
            String xbrlContext,
            String elementLabel,
            AspectCellData aspectCellData,
            boolean footnoteView,
            Map<String, String> dimensionsDefault,
            Boolean isOverwriteData,
            List<ConfigProperties.Namespace> namespaceList, UnitsConfiguration unitConfiguration) throws NamespaceNotFoundException {

        // Because the key is label, report and context, a concept can have only one fact per
        // context in a report.
        XbrlValueId xbrlValueId = new XbrlValueId(elementLabel, xbrlReport.getId(), xbrlContext);
        Date startSearchvalue = new Date();
        XbrlValue xbrlValue = xbrlValueCrudService.find(xbrlValueId);
        Profiler.add("find-value", startSearchvalue);

        // Footnote view is read-only for facts: no create, update or delete happens, whatever the
        // cell holds.
        if (footnoteView) {
            return xbrlValue;
        }

        if (xbrlValue != null) {
            if (!isOverwriteData) {
                log.info("Value exists, skip update");
                return xbrlValue;
            }

            // A blank cell removes the existing fact; deleteXbrlValue also drops its footnotes and
            // role links, and its context once no facts remain. The deleted object is still
            // returned, so the caller records its namespace URI.
            if (StringUtils.isBlank(cellValue)) {
                deleteXbrlValue(xbrlValue);
            } else {

                String oldValue = xbrlValue.getValue();
                log.trace("Found xbrlValue with value " + xbrlValue.getValue());
                // Units count as changed only when the cell carries unit data. For example, a cell
                // unit id of rub matches a stored RUB, because the cell side is upper-cased before
                // comparing.
                boolean unitsChanged = hasUnitsData(aspectCellData) && !isSameUnitsData(xbrlValue, aspectCellData);

                // An identical value with identical units skips the update entirely, so
                // resubmitting the same grid writes nothing.
                if (!Objects.equals(xbrlValue.getValue(), cellValue) || unitsChanged) {
                    Date startUpdateValue = new Date();
                    xbrlValue.setValue(cellValue);

                    if (hasUnitsData(aspectCellData)) {
                        log.info("hasUnitsData(aspectCellData)");
                        fillUnitAndCreateNew(xbrlReport, aspectCellData, xbrlValue, concept);
                    }

                    XbrlValue updated = xbrlValueCrudService.update(xbrlValue);
                    Profiler.add("update-value", startUpdateValue);
                    log.info("value updated, old value: " + oldValue + ", new value: " + updated.getValue());
                }
            }
        } else {
            // No fact is created for an empty cell; the null return tells the caller to skip
            // namespace tracking.
            if (StringUtils.isBlank(cellValue)) {
                log.warn("New fact with empty value. Ignored.");
                return null;
            }
            Date startCreateValue = new Date();
            xbrlValue = new XbrlValue();
            xbrlValue.setXbrlValueId(xbrlValueId);
            xbrlValue.setValue(cellValue);
            xbrlValue.buildGuid();

            // The label is split on colons: the first part selects the namespace by prefix and the
            // second becomes the element name, so prefix:Name gives prefix and Name.
            String[] parts = elementLabel.split(":");
            String nsPrefix = parts[0];
            // The first namespace whose prefix matches wins; if none matches, creation stops with
            // NamespaceNotFoundException before anything is stored.
            Optional<ConfigProperties.Namespace> namespaceOptional = namespaceList.stream().filter(ns -> ns.getPrefix().equals(nsPrefix)).findFirst();
            if (!namespaceOptional.isPresent()) {
                log.error("Namespace not found with prefix " + nsPrefix);
                throw new NamespaceNotFoundException();
            }
            ConfigProperties.Namespace namespace = namespaceOptional.get();
            String elementName = parts[1];
            xbrlValue.setElementUri(namespace.getUri());
            xbrlValue.setElementName(elementName);
            // Stores the MD5 of the context id as 32 lowercase hex characters alongside the full
            // id.
            String hash = DigestUtils.md5Hex(xbrlContext);
            xbrlValue.setContextIdHash(hash);

            xbrlValue.setDataType(concept.getConceptDataType());

            // Unit data typed in the cell takes priority. Otherwise the batch's role configuration
            // is used, and without one the role's configuration is looked up again for this single
            // fact.
            if (hasUnitsData(aspectCellData)) {
                log.info("fillUnitAndCreateNew");
                fillUnitAndCreateNew(xbrlReport, aspectCellData, xbrlValue, concept);
            } else {
                if (unitConfiguration != null) {
                    unitService.fillValueXls(xbrlReport.getId(), xbrlValue, unitConfiguration);
                } else {
                    XbrlReportRole xbrlReportRole = xbrlReportService.findReportRoleSafe(roleId);
                    unitService.fillValue(xbrlReport.getId(), xbrlValue, unitsConfigurationService.findByRoleOrReport(xbrlReport, xbrlReportRole));
                }
            }

            // Aspect JSON is filled before create so that it is saved with the fact; presentation
            // roles are then written against the created instance.
            fillAspectDataJson(xbrlValue, aspectCellData, dimensionsDefault);
            XbrlValue created = xbrlValueCrudService.create(xbrlValue);
            presentationDefinitionService.savePresentationDefinitionRolesData(xbrlReport, created, aspectCellData);
            Profiler.add("create-value", startCreateValue);
        }
        return xbrlValue;
    }

    /**
     * Copies unit, precision and decimals onto the fact, then makes sure a unit record exists for
     * the report. Monetary units are registered under iso4217; integer, decimal and share types
     * are registered under xbrli. Any other data type gets no unit record. The unit id is passed
     * as entered, while the fact stores it upper-cased.
     */
    private void fillUnitAndCreateNew(XbrlReport xbrlReport, AspectCellData aspectCellData, XbrlValue xbrlValue, AspectData concept) {
        fillUnitsData(aspectCellData, xbrlValue);
        switch (concept.getConceptDataType()) {
            case MONETARY:
                unitService.findOrCreateUnit(xbrlReport.getId(), "iso4217", aspectCellData.getUnitId());
                break;
            case INTEGER:
            case DECIMALS:
            case SHARES:
                unitService.findOrCreateUnit(xbrlReport.getId(), "xbrli", aspectCellData.getUnitId());
                break;
        }
    }

    /**
     * Builds the fact's aspect list in a fixed order: period, concept, then the non-default
     * dimensions. The list is then packed into the fact. The period comes from the cell's aspects,
     * or from the default period when they yield none. It is collapsed to an instant when the
     * concept's period type is INSTANT, which mirrors how findOrCreateContext2 picks the context
     * period.
     */
    public void fillAspectDataJson(XbrlValue xbrlValue, AspectCellData aspectCellData, Map<String, String> dimensionsDefault) {
        ObjectMapper objectMapper = new ObjectMapper();
        AspectData concept = aspectCellData.getConcept();
        PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
        if (periodDates == null) {
            periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
        }
        if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
            periodDates = periodDates.toInstant();
        }

        // add period aspect to json
        AspectData periodAspect = periodDates.buildAspectData();

        List<AspectData> dimensions = aspectCellData.getDimensions();
        List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<AspectData> aspectDataList = new ArrayList<>();

        aspectDataList.add(periodAspect);

        aspectDataList.add(concept);

        aspectDataList.addAll(dimensionsWithoutDefaults);

        xbrlValue.setAspectDataList(aspectDataList);
        xbrlValue.packAspectDataList();
    }

    /**
     * Unit id is upper-cased here, matching the upper-cased comparison in isSameUnitsData;
     * precision and decimals go through parseIntSafe.
     */
    private void fillUnitsData(AspectCellData aspectCellData, XbrlValue xbrlValue) {
        xbrlValue.setXbrlUnit(aspectCellData.getUnitId().toUpperCase());
        xbrlValue.setPrecision(TextUtils.parseIntSafe(aspectCellData.getPrecision()));
        xbrlValue.setDecimals(TextUtils.parseIntSafe(aspectCellData.getDecimals()));
    }

    /**
     * True when any of decimals, precision or unit id is non-blank; for example, decimals alone
     * with no unit id still counts as unit data.
     */
    private boolean hasUnitsData(AspectCellData aspectCellData) {
        String[] unitData = new String[] {
                aspectCellData.getDecimals(),
                aspectCellData.getPrecision(),
                aspectCellData.getUnitId()
        };
        return Arrays.stream(unitData).anyMatch(StringUtils::isNotBlank);
    }

    /**
     * All three parts must match: decimals and precision after parseIntSafe, and the unit id after
     * upper-casing, so any single mismatch reports a change.
     */
    public boolean isSameUnitsData(XbrlValue xbrlValue, AspectCellData aspectCellData) {
        boolean decimalsEquals = Objects.equals(xbrlValue.getDecimals(), TextUtils.parseIntSafe(aspectCellData.getDecimals()));
        boolean precisionEquals = Objects.equals(xbrlValue.getPrecision(), TextUtils.parseIntSafe(aspectCellData.getPrecision()));
        boolean unitsEquals = Objects.equals(xbrlValue.getXbrlUnit(), StringUtils.upperCase(aspectCellData.getUnitId()));
        return decimalsEquals && precisionEquals && unitsEquals;
    }

    private void saveFootnote(XbrlValue xbrlValue, Long footnoteId) {
    }

    /**
     * Resolves the context period from the cell, falling back to the default period and collapsing
     * to an instant for INSTANT concepts. It then delegates with the cell's dimensions to the
     * overload that searches and creates.
     */
    public String findOrCreateContext2(XbrlReport xbrlReport, String scheme, String identifier, AspectCellData aspectCellData,
                                       Map<String, String> dimensionsDefault,
                                       LruCache<ContextCacheKey, String> contexIdLruCache) {

        AspectData concept = aspectCellData.getConcept();
        AspectData periodAspect = aspectCellData.getPeriodAspect();
        PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
        if (periodDates == null) {
            log.info("PeriodDates.from(xbrlPeriodService.getDefaultPeriod());");
            periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
        }

        if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
            periodDates = periodDates.toInstant();
        }
        log.trace("** Period date " + periodDates);

        List<AspectData> dimensions = aspectCellData.getDimensions();
        return findOrCreateContext2(xbrlReport, scheme, identifier, periodDates, dimensions, periodAspect, dimensionsDefault, contexIdLruCache);
    }

    /**
     * Lookup-only version of the context search. It builds the same non-default dimension hash and
     * returns null instead of creating when nothing matches. Unlike findOrCreateContext2, it
     * accepts a cell with no concept, and the period then stays as resolved.
     */
    @Override
    public String findContext(XbrlReport xbrlReport, AspectCellData aspectCellData,
                              Map<String, String> dimensionsDefault,
                              LruCache<ContextCacheKey, String> contexIdLruCache, boolean useKeyCache) {
        AspectData concept = aspectCellData.getConcept();

        PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
        if (periodDates == null) {
            periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
        }

        if (concept != null && concept.getConceptPeriodType() == PeriodType.INSTANT) {
            periodDates = periodDates.toInstant();
        }

        List<AspectData> dimensions = aspectCellData.getDimensions();
        // The period type comes from the resolved dates, so an INSTANT concept always searches
        // instant contexts here.
        PeriodType periodType = periodDates.getPeriodType();

        List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensionsWithoutDefaults);
        String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);

        String xbrlContextId = findContext(xbrlReport, periodDates, periodType, dimensionsHash, contexIdLruCache, useKeyCache);

        return xbrlContextId;
    }

    /**
     * Searches by period and by the hash of the non-default dimensions, and builds a new context
     * when the search fails. The search passes useKeyCache as false, so the existence sets never
     * prevent a match on this path.
     */
    private String findOrCreateContext2(XbrlReport xbrlReport, String scheme, String identifier, PeriodDates periodDates,
                                        List<AspectData> dimensions, AspectData periodAspect, Map<String, String> dimensionsDefault, LruCache<ContextCacheKey, String> contexIdLruCache) {
        Date start = new Date();
        log.trace("Search context started...");
        PeriodType periodType = periodDates.getPeriodType();

        // Default dimension members are dropped before hashing, so a cell that names a default
        // member matches the same context as a cell that omits that dimension.
        List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensionsWithoutDefaults);

        String dimensionsString = XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
        log.trace("** DimensionString ");
        Arrays.stream(dimensionsString.split("; ")).forEach(log::trace);
        String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
        // The open hash is computed against the explicit aspect node set from the concept service
        // and is stored only on newly created contexts.
        String dimensionsOpenHash = XbrlContextDimension.dimensionsOpenToHash(xbrlContextDimensions, conceptInMemoryService.getExplicitAspectNodeSet());

        String xbrlContextId = findContext(xbrlReport, periodDates, periodType, dimensionsHash, contexIdLruCache, false);

        if (xbrlContextId == null) {
            Date startCreateContext = new Date();
            log.trace("Context not found");
            XbrlContext newContext = buildNewContext(xbrlReport, scheme, identifier, periodDates, xbrlContextDimensions);
            newContext.setDimensionsHash(dimensionsHash);
            newContext.setDimensionsOpenHash(dimensionsOpenHash);
            newContext.setDimensions(dimensionsString);
            // The stored aspect list takes the period and all the cell's dimensions, defaults
            // included, while the hash, the dimension string and the scenario use only the
            // non-default ones.
            newContext.setAspectDataList(new ArrayList<>());
            AspectData periodAspect2 = periodDates.buildAspectData();
            newContext.getAspectDataList().add(periodAspect2);
            newContext.getAspectDataList().addAll(dimensions);
            newContext.packAspectDataList();
            XbrlContext xbrlContext = xbrlContextCrudService.create(newContext);
            // The new id is not put into the LRU cache here, so the next lookup of the same key
            // goes to the repository first.
            xbrlContextId = xbrlContext.getXbrlContextId().getContextId();
            Profiler.add("create-context", startCreateContext);
        }
        log.trace("Search context compete in " + (new Date().getTime() - start.getTime()) + " msec");
        return xbrlContextId;
    }

    /**
     * Checks three sources in order: the existence set when useKeyCache is on, the LRU cache, then
     * the repository. Only non-null ids are cached, so a context that is missing is queried again
     * on every call. Instant keys hold the instant in milliseconds and a null end; duration keys
     * hold the start and end in milliseconds. Any other period type is logged and rethrown as
     * IllegalArgumentException.
     */
    private String findContext(XbrlReport xbrlReport, PeriodDates periodDates, PeriodType periodType, String dimensionsHash,
                               LruCache<ContextCacheKey, String> contexIdLruCache,
                               boolean useKeyCache) {
        Date startFindContext = new Date();
        String xbrlContextId;
        if (PeriodType.INSTANT.equals(periodType)) {
            Date startFindInstantContext = new Date();
            ContextCacheKey contextCacheKey = new ContextCacheKey(xbrlReport.getId(), periodType,
                    periodDates.getInstantDate().getTime(),
                    null, dimensionsHash);

            // With the key cache on, a key absent from the set returns null at once, without
            // touching the LRU cache or the database.
            if (useKeyCache && !existenceContextKeyInstantSet.contains(contextCacheKey)) {
                return null;
            }

            xbrlContextId = contexIdLruCache.get(contextCacheKey);
            if (xbrlContextId == null) {
                xbrlContextId = getFirstContextId(xbrlContextRepository
                        .findContextIdByPeriodTypeAndDimensionsHashAndInstantDate(
                                periodType,
                                dimensionsHash,
                                periodDates.getInstantDate()
                        ));
                if (xbrlContextId != null) {
                    contexIdLruCache.put(contextCacheKey, xbrlContextId);
                }
            }
            Profiler.add("find-instant-context", startFindInstantContext);
        } else if (PeriodType.DURATION.equals(periodType)) {
            Date startFindDurationContext = new Date();
            ContextCacheKey contextCacheKey = new ContextCacheKey(
                    xbrlReport.getId(),
                    periodType,
                    periodDates.getStartDate().getTime(),
                    periodDates.getEndDate().getTime(),
                    dimensionsHash);

            if (useKeyCache && !existenceContextKeyDurationSet.contains(contextCacheKey)) {
                return null;
            }

            xbrlContextId = contexIdLruCache.get(contextCacheKey);
            if (xbrlContextId == null) {
                xbrlContextId = getFirstContextId(xbrlContextRepository
                        .findContextIdByPeriodTypeAndDimensionsHashAndStartDateAndEndDate(
                                periodType,
                                dimensionsHash,
                                periodDates.getStartDate(),
                                periodDates.getEndDate())
                );
                if (xbrlContextId != null) {
                    contexIdLruCache.put(contextCacheKey, xbrlContextId);
                }
            }
            Profiler.add("find-duration-context", startFindDurationContext);
        } else {
            IllegalArgumentException e = new IllegalArgumentException("Unknown periodType");
            log.error(ExceptionUtils.getStackTrace(e));
            throw e;
        }
        Profiler.add("find-context", startFindContext);
        return xbrlContextId;
    }

    /**
     * Several contexts can share a period and a hash; the first id in the returned order is used,
     * and an empty list gives null.
     */
    private String getFirstContextId(List<String> contextIds) {
        return contextIds.stream().findFirst().orElse(null);
    }

    /**
     * Builds an unsaved context with a fresh id. A scenario is set only when some dimension
     * remains. Instant contexts get an instant date and duration contexts get start and end dates;
     * any other period type leaves the period fields unset.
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

    /**
     * Prefixing a letter keeps the id valid as an XML ID, which cannot start with a digit, as a
     * random UUID may.
     */
    @Override
    public String generateContextId() {
        return "a" + UUID.randomUUID().toString();
    }

    /**
     * Replaces both sets with fresh copies of every known cache key from the repository, so keys
     * removed since the previous load disappear.
     */
    @Override
    public void initExistenceContextCache() {
        existenceContextKeyInstantSet = new HashSet<>(xbrlContextRepository.findAllContextIdCacheForInstant());
        existenceContextKeyDurationSet = new HashSet<>(xbrlContextRepository.findAllContextIdCacheForDuration());
    }

    @Override
    public void clearExistenceContextCache() {
        existenceContextKeyInstantSet.clear();
        existenceContextKeyDurationSet.clear();
    }

    /**
     * Returns null for a report with no roles. Otherwise it finds the context with a throwaway LRU
     * cache of 100 entries and no key cache, using the defaults from getDimensionsDefault, and
     * then looks the fact up by the concept's label.
     */
    @Override
    public XbrlValue findValue(XbrlReport xbrlReport, AspectCellData aspectCellData) {

        if (xbrlReport.getXbrlReportRoles().isEmpty()) {
            return null;
        }
        XbrlReportRole role = xbrlReport.getXbrlReportRoles().get(0);
        Map<String, String> dimensionsDefault = getDimensionsDefault();
        String contextId = findContext(xbrlReport, aspectCellData, dimensionsDefault, new LruCache<>(100), false);
        AspectData concept = aspectCellData.getConcept();
        XbrlValue xbrlValue = findValue(concept.getAspectValue(), xbrlReport, contextId);
        return xbrlValue;
    }

    /**
     * Moves data from the old context period to the new one in up to five passes. The passes cover
     * the whole duration, the instant on the day before the start, and the instant on the end date
     * truncated to the day. When neither start falls on the first day of its year, two more passes
     * cover the year-to-date duration from the first day of the year and the instant on the last
     * day of the previous year. Returns the ids of every context moved.
     */
    @Override
    public Set<String> movePeriodsData(ContextPeriod existingContextPeriod, ContextPeriod newContextPeriod, boolean createForDefault) {
        Set<String> movedContextIdSet = new HashSet<String>();

        Date existingStartDate = existingContextPeriod.getStartDate();
        Date existingEndDate = existingContextPeriod.getEndDate();

        Date newStartDate = newContextPeriod.getStartDate();
        Date newEndDate = newContextPeriod.getEndDate();

        PeriodDates currentDefaultDuration = PeriodDates.buildDuration(existingStartDate, existingContextPeriod.getEndDate());
        PeriodDates newDefaultDuration = PeriodDates.buildDuration(newStartDate, newContextPeriod.getEndDate());
        // movedContextIdSet is shared across passes, so a context already moved to a new period is
        // not moved again when that new period matches the old period of a later pass.
        moveDataByContextPeriod(currentDefaultDuration, newDefaultDuration, createForDefault, movedContextIdSet);

        // A start on the first of a month gives an instant on the last day of the previous month.
        PeriodDates currentDefaultInstant = PeriodDates.buildInstant(DateUtils.addDays(existingStartDate, -1));
        PeriodDates newDefaultInstant = PeriodDates.buildInstant(DateUtils.addDays(newStartDate, -1));
        moveDataByContextPeriod(currentDefaultInstant, newDefaultInstant, createForDefault, movedContextIdSet);

        currentDefaultInstant = PeriodDates.buildInstant(DateUtils.truncate(existingEndDate, Calendar.DATE));
        newDefaultInstant = PeriodDates.buildInstant(DateUtils.truncate(newEndDate, Calendar.DATE));
        moveDataByContextPeriod(currentDefaultInstant, newDefaultInstant, createForDefault, movedContextIdSet);

        // isSameDay against the year-truncated date is true only for the first day of the year, so
        // these flags mean the start falls later in the year.
        boolean notTruncatedToYearStartDate = !DateUtils.isSameDay(existingStartDate, DateUtils.truncate(existingStartDate, Calendar.YEAR));
        boolean notTruncatedToYearNewStartDate = !DateUtils.isSameDay(newStartDate, DateUtils.truncate(newStartDate, Calendar.YEAR));

        if (notTruncatedToYearStartDate && notTruncatedToYearNewStartDate) {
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

    /**
     * For each period it deletes the contexts whose duration matches the start and end exactly and
     * the instant contexts on the day before the start, along with their facts, footnotes and role
     * links.
     */
    @Override
    public void deletePeriodsData(List<XbrlPeriod> periods) {
        periods.forEach(period -> {

            PeriodDates duration = PeriodDates.buildDuration(period.getStart(), period.getEnd());
            deleteDataByContextPeriod(duration);

            PeriodDates instant = PeriodDates.buildInstant(DateUtils.addDays(period.getStart(), -1));
            deleteDataByContextPeriod(instant);
        });
    }

    /**
     * Deletes in dependency order: footnotes, then role links by guid, then each fact, and finally
     * the context itself. Footnotes are looked up only for facts with a non-blank id. The log line
     * reports how many facts the context held.
     */
    @Override
    public void deleteDataByContext(XbrlContext xbrlContext) {
        List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(xbrlContext.getXbrlContextId().getContextId());
        xbrlValueList.forEach(xbrlValue -> {
            if (xbrlValue == null)
                return;

            if (StringUtils.isNotBlank(xbrlValue.getId())) {
                List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                xbrlFootnoteCrudService.deleteFound(footnoteList);
            }
            xbrlValueRoleRepository.deleteAllByGuid(xbrlValue.getGuid());
            xbrlValueCrudService.deleteFound(xbrlValue);
        });
        xbrlContextRepository.delete(xbrlContext);
        log.info("Removed context {} with {} facts", xbrlContext.getXbrlContextId().getContextId(), xbrlValueList.size());
    }

    /**
     * Same cascade as deleteDataByContext for every context matching the period dates exactly; the
     * contexts are deleted together in one call after all their facts are gone.
     */
    private void deleteDataByContextPeriod(PeriodDates periodDates) {

        List<XbrlContext> contextList = xbrlContextCrudService.findByPeriodDates(periodDates);
        contextList.forEach(context -> {
            if (context == null)
                return;

            List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(context.getXbrlContextId().getContextId());
            xbrlValueList.forEach(xbrlValue -> {
                if (xbrlValue == null)
                    return;

                if (StringUtils.isNotBlank(xbrlValue.getId())) {
                    List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                    xbrlFootnoteCrudService.deleteFound(footnoteList);
                }
                xbrlValueRoleRepository.deleteAllByGuid(xbrlValue.getGuid());
                xbrlValueCrudService.deleteFound(xbrlValue);
            });
        });
        xbrlContextRepository.delete(contextList);
    }

    /**
     * For each context with the old period dates, it rewrites the period in place, saves it and
     * records its id. Contexts already recorded in movedContextIdSet are skipped. When
     * createForDefault is set and the context is not an instant, the moved context is then
     * replaced by a copy whose start is truncated to the year. Its facts, footnotes and role links
     * are moved onto that copy.
     */
    private void moveDataByContextPeriod(PeriodDates oldPeriodDates, PeriodDates newPeriodDates, boolean createForDefault, Set<String> movedContextIdSet) {
        List<XbrlContext> contextList = xbrlContextCrudService.findByPeriodDates(oldPeriodDates);
        contextList.forEach(context -> {
            if (context == null || context.getXbrlContextId() == null)
                return;

            if (!CollectionUtils.isEmpty(movedContextIdSet) && movedContextIdSet.contains(context.getXbrlContextId().getContextId())) {
                log.info("Перенос контекстов при изменении контекстного периода. Попытка повторного переноса контекста.");
                return;
            }

            PeriodType periodType = context.getPeriodType();
            // A duration context takes the new start and end dates, and an instant context takes
            // the new instant date; the context's own type decides which.
            if (periodType.equals(PeriodType.DURATION)) {
                context.setStartDate(newPeriodDates.getStartDate());
                context.setEndDate(newPeriodDates.getEndDate());
            } else if (periodType.equals(PeriodType.INSTANT)) {
                context.setInstantDate(newPeriodDates.getInstantDate());
            } else {
                throw new IllegalArgumentException("Wrong periodType");
            }
            // The id is recorded only after the save, so a context whose type throws is not marked
            // as moved.
            xbrlContextRepository.save(context);
            movedContextIdSet.add(context.getXbrlContextId().getContextId());
            // clone duration contexts with the start date moved to the beginning of the year
            boolean needCreateForDefault = createForDefault && !periodType.equals(PeriodType.INSTANT);
            if (needCreateForDefault) {
                XbrlContext xbrlCloneContext = null;
                try {
                    // Deep copy by a JSON round trip through the injected mapper; if it fails, the
                    // context keeps its new dates but gets no year-start copy.
                    xbrlCloneContext = objectMapper.readValue(objectMapper.writeValueAsString(context), XbrlContext.class);
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    return;
                }

                if (xbrlCloneContext == null) {
                    log.warn("Manual clone is not implemented");
                    return;
                }
                // Aspect JSON is set from the original after the copy, and the copy then gets a
                // new letter-prefixed id.
                xbrlCloneContext.setAspectDataJson(context.getAspectDataJson());
                String contextId = "a" + UUID.randomUUID().toString();
                xbrlCloneContext.getXbrlContextId().setContextId(contextId);
                // A duration starting partway through a year becomes one starting on the first day
                // of that year, with the same end.
                xbrlCloneContext.setStartDate(DateUtils.truncate(xbrlCloneContext.getStartDate(), Calendar.YEAR));

                List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(context.getXbrlContextId().getContextId());

                // Without facts, the copy simply replaces the original context: the copy is saved
                // and the original deleted.
                if (CollectionUtils.isEmpty(xbrlValueList)) {
                    xbrlContextRepository.save(xbrlCloneContext);
                    xbrlContextRepository.delete(context);
                    return;
                }

                // Each fact is copied into the new context id and its original deleted. When the
                // last original fact goes, deleteXbrlValue also removes the original context
                // because it is now empty.
                xbrlValueList.forEach(xbrlValue -> {
                    if (xbrlValue == null)
                        return;

                    XbrlValue xbrlCloneValue;
                    try {
                        xbrlCloneValue = objectMapper.readValue(objectMapper.writeValueAsString(xbrlValue), XbrlValue.class);
                    } catch (IOException e1) {
                        log.error(ExceptionUtils.getStackTrace(e1));
                        return;
                    }

                    xbrlCloneValue.setAspectDataJson(xbrlValue.getAspectDataJson());
                    xbrlCloneValue.getXbrlValueId().setXbrlContextId(contextId);
                    // The guid from before buildGuid is kept so that role links stored under it
                    // can be copied to the new guid.
                    String oldGuid = xbrlCloneValue.getGuid();
                    xbrlCloneValue.buildGuid();

                    // A fact without an id has no footnotes, so only its role links are copied
                    // before the original is removed.
                    if (StringUtils.isBlank(xbrlValue.getId())) {
                        copyXbrlValueRoleLinkAndSave(xbrlCloneValue, oldGuid);
                        deleteXbrlValue(xbrlValue);
                        return;
                    }

                    // The copy gets a new id, and cloned footnotes point to it through their
                    // footnote fact id.
                    String footnoteFactId = "a" + UUID.randomUUID().toString();
                    xbrlCloneValue.setId(footnoteFactId);//footnote link

                    List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                    if (CollectionUtils.isEmpty(footnoteList)) {
                        copyXbrlValueRoleLinkAndSave(xbrlCloneValue, oldGuid);
                        deleteXbrlValue(xbrlValue);
                        return;
                    }
                    // Each footnote is copied with a fresh id and pointed at the new fact id and
                    // the new context id; the original footnotes go when deleteXbrlValue removes
                    // the old fact.
                    footnoteList.forEach(xbrlFootnote -> {
                        if (xbrlFootnote == null)
                            return;

                        XbrlFootnote xbrlCloneFootnote;
                        try {
                            xbrlCloneFootnote = objectMapper.readValue(objectMapper.writeValueAsString(xbrlFootnote), XbrlFootnote.class);
                        } catch (IOException e2) {
                            log.error(ExceptionUtils.getStackTrace(e2));
                            return;
                        }
                        xbrlCloneFootnote.setId("a" + UUID.randomUUID().toString());
                        xbrlCloneFootnote.setFootnoteFactId(footnoteFactId);
                        xbrlCloneFootnote.setContext(contextId);
                        xbrlFootnoteCrudService.create(xbrlCloneFootnote);
                    });
                    copyXbrlValueRoleLinkAndSave(xbrlCloneValue, oldGuid);
                    deleteXbrlValue(xbrlValue);
                });
                // The copied context is saved once, after all of its facts have been handled.
                xbrlContextRepository.save(xbrlCloneContext);
            }
        });
    }

    /**
     * Saves the fact through update and then copies every role link stored under oldGuid. Each
     * copy gets a fresh id, the saved fact, that fact's current guid and the same role system id.
     * Nothing happens when the fact is null or both guids are blank. The old links stay until the
     * old fact is deleted by its guid.
     */
    private void copyXbrlValueRoleLinkAndSave(XbrlValue xbrlValue, String oldGuid) {
        if (xbrlValue == null || (StringUtils.isBlank(xbrlValue.getGuid()) && StringUtils.isBlank(oldGuid)))
            return;

        xbrlValueCrudService.update(xbrlValue);
        List<XbrlValueRole> valueRoleList = xbrlValueRoleRepository.findAllByGuid(oldGuid);
        if (CollectionUtils.isEmpty(valueRoleList))
            return;

        valueRoleList.forEach(xbrlValueRole -> {
            if (xbrlValueRole == null) {
                return;
            }
            XbrlValueRole xbrlValueRoleClone = new XbrlValueRole();
            xbrlValueRoleClone.setId("a" + UUID.randomUUID().toString());
            xbrlValueRoleClone.setXbrlValue(xbrlValue);
            xbrlValueRoleClone.setGuid(xbrlValue.getGuid());
            xbrlValueRoleClone.setRoleSystemId(xbrlValueRole.getRoleSystemId());
            xbrlValueRoleRepository.save(xbrlValueRoleClone);
        });
    }

    /**
     * Removes a fact with its dependents in this order: footnotes when the fact has an id, role
     * links by guid, then the fact itself. When the fact was the last one in its context, the
     * context is deleted too. A fact without a key loses only its footnotes and role links. Any
     * failure is logged and rethrown unchecked as DELETE_XBRL_VALUE_ERROR with the cause attached.
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public void deleteXbrlValue(XbrlValue xbrlValue) {
        if (xbrlValue == null) {
            return;
        }
        XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();

        try {
            if (StringUtils.isNotBlank(xbrlValue.getId())) {
                List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                xbrlFootnoteCrudService.deleteFound(footnoteList);
            }
            List<XbrlValueRole> valueroles = xbrlValueRoleRepository.findAllByGuid(xbrlValue.getGuid());
            valueroles.forEach(xbrlValueRole -> {
                xbrlValueRoleRepository.delete(xbrlValueRole);
            });

            if (xbrlValueId == null) {
                return;
            }
            xbrlValueCrudService.delete(xbrlValueId);
            String xbrlContextId = xbrlValueId.getXbrlContextId();
            // The context is checked after the fact is deleted, so an empty result means this fact
            // was the last one in it.
            List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(xbrlContextId);
            if (CollectionUtils.isEmpty(xbrlValueList)) {
                xbrlContextCrudService.delete(new XbrlContextId(xbrlContextId, xbrlValueId.getXbrlReportId()));
            }
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("DELETE_XBRL_VALUE_ERROR", e);
        }
    }
}
