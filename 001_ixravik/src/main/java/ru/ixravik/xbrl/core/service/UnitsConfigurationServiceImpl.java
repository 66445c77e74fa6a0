/*
 * Manages the unit settings (currency plus decimals and precision for monetary, shares, integer
 * and decimal facts) stored per report or per report role, and rewrites or checks existing facts
 * against them. Reads go through findByRoleOrReport, which prefers a role's configuration and
 * falls back to the report's. Writes enter through the two update methods into save, which copies
 * the submitted values onto the stored or a new configuration. Save then walks every fact cell of
 * the affected tables through iterateTablelinkbaseValues and iterateTableLinkbaseFacts. In check
 * mode (updateFacts false), mismatching facts make it throw UnitsConfigRoleChangesException; in
 * update mode, facts are refilled and role configurations are overwritten.
 */
package ru.ixravik.xbrl.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.UnitsConfigException;
import ru.ixravik.xbrl.core.exception.UnitsConfigRoleChangesException;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.repository.UnitsConfigurationRepository;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.utils.LruCache;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.TableLinkViewUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.TopHeaderModel;

@Service
public class UnitsConfigurationServiceImpl implements UnitsConfigurationService {
    private static final Logger log = LoggerFactory.getLogger(UnitsConfigurationServiceImpl.class);

    @Autowired
    private UnitsConfigurationRepository unitsConfigurationRepository;
    @Autowired
    private UnitService unitService;
    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;
    @Autowired
    private EditXbrlService editXbrlService;
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;
    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private XbrlPackageService xbrlPackageService;


    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public UnitsConfiguration findByRoleOrReport(XbrlReport xbrlReport, XbrlReportRole xbrlReportRole) {
        UnitsConfiguration unitsConfiguration = null;
        if (xbrlReportRole != null) {
            unitsConfiguration = findByXbrlReportRole(xbrlReportRole);
        }
        if(unitsConfiguration==null){
            unitsConfiguration = findByXbrlReport(xbrlReport);
        }
        return unitsConfiguration;
    }


    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public UnitsConfiguration findByXbrlReport(XbrlReport xbrlReport) {
        UnitsConfiguration unitsConfiguration = unitsConfigurationRepository.findByXbrlReport(xbrlReport);
        if (unitsConfiguration != null) {
            return unitsConfiguration;
        } else {
            // When nothing is stored, a transient default is returned with no id. save relies on
            // that missing id to treat it as new. In XBRL, decimals -3 states accuracy to
            // thousands, and the precision fields are left null.
            unitsConfiguration = new UnitsConfiguration();
            unitsConfiguration.setCurrency("RUB");
            unitsConfiguration.setCurrencyDecimals(-3);
            unitsConfiguration.setCurrencyPrecision(null);
            unitsConfiguration.setSharesDecimals(-3);
            unitsConfiguration.setSharesPrecision(null);
            unitsConfiguration.setIntegerDecimals(-3);
            unitsConfiguration.setIntegerPrecision(null);
            unitsConfiguration.setDecimalDecimals(-3);
            unitsConfiguration.setDecimalPrecision(null);
            return unitsConfiguration;
        }
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public UnitsConfiguration findByXbrlReportRole(XbrlReportRole xbrlReportRole) {
        for (UnitsConfiguration unitsConfiguration : unitsConfigurationRepository.findAll()) {
            if (xbrlReportRole.getSystemId().equals(unitsConfiguration.getXbrlReportRoleSystemId())) {
                return unitsConfiguration;
            }
        }
        return null;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void updateUnitsConfigurationForReport(XbrlReport xbrlReport, UnitsConfiguration unitsConfiguration, Boolean updateFacts) throws UnitsConfigRoleChangesException {
        try {
            save(xbrlReport, null, unitsConfiguration, updateFacts);
        } catch (UnitsConfigRoleChangesException ex) {
            throw ex;
        } catch (Exception e) {
            log.error("FAILED TO UPDATE UNITS CONFIGURATION FOR REPORT", e);
            throw e;
        }
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void updateUnitsConfigurationForReportRole(XbrlReportRole xbrlReportRole, UnitsConfiguration unitsConfiguration, Boolean updateFacts) throws UnitsConfigRoleChangesException {
        try {
            save(null, xbrlReportRole, unitsConfiguration, updateFacts);
        } catch (UnitsConfigRoleChangesException ex) {
            throw ex;
        } catch (Exception e) {
            log.error("FAILED TO UPDATE UNITS CONFIGURATION FOR ROLE", e);
            throw e;
        }
    }

    @Override
    public void clearRoleConnection() {

    }

    @Override
    public void restoreRoleConnection() {

    }

    /**
     * At least one of report or role must carry an id. When a role is given, the branch below uses
     * the role path, even if a report is also given.
     */
    private void save(XbrlReport report, XbrlReportRole role, UnitsConfiguration unitsConfiguration, Boolean updateFacts) throws UnitsConfigRoleChangesException {
        boolean reportSpecified = report != null && report.getId() != null;
        boolean roleSpecified = role != null && role.getId() != null;
        if (!reportSpecified && !roleSpecified) {
            throw new IllegalArgumentException("report or role must be specified");
        }
        if (roleSpecified) {
            // Stamps the role system id onto the caller's object as well, not only onto the stored
            // configuration.
            unitsConfiguration.setXbrlReportRoleSystemId(role.getSystemId());
        }
        UnitsConfiguration currentConfig = reportSpecified ? findByXbrlReport(report) : findByXbrlReportRole(role);
        // A null or id-less result (the default from findByXbrlReport) means nothing is stored
        // yet. A fresh entity is then bound to the report or to the role system id.
        if (currentConfig == null || currentConfig.getId() == null) {
            currentConfig = new UnitsConfiguration();
            if (reportSpecified) {
                currentConfig.setXbrlReport(report);
            } else {
                currentConfig.setXbrlReportRoleSystemId(role.getSystemId());
            }
        }
        // Only the unit fields are copied, so currentConfig keeps its own id and its report or
        // role binding.
        copyLocalDataFields(unitsConfiguration, currentConfig);
        if (role == null) {
            checkAndUpdateReportUnits(report, unitsConfiguration, updateFacts, currentConfig);
        } else {
            checkAndUpdateRoleUnits(report, role, updateFacts, currentConfig);
        }
        unitService.clearUnusedXbrlUnits();
    }

    /**
     * With updateFacts false, any fact that disagrees with currentConfig aborts with the role
     * title and nothing is saved. With updateFacts true, facts are rewritten and the list stays
     * empty, so the configuration is saved. The report argument may be null here, because the
     * facts are reached through the role's own report.
     */
    private void checkAndUpdateRoleUnits(XbrlReport report, XbrlReportRole role, Boolean updateFacts, UnitsConfiguration currentConfig) throws UnitsConfigRoleChangesException {
        List<XbrlValue> xbrlValues = new ArrayList<XbrlValue>();
        updateAllFactsByRole(report, role, currentConfig, updateFacts, xbrlValues);
        if (CollectionUtils.isNotEmpty(xbrlValues)) {
            throw new UnitsConfigRoleChangesException(role.getTitle());
        } else {
            unitsConfigurationRepository.save(currentConfig);
        }
    }


    private void checkAndUpdateReportUnits(XbrlReport report, UnitsConfiguration unitsConfiguration, Boolean updateFacts, UnitsConfiguration currentConfig) throws UnitsConfigRoleChangesException {
        // A non-blank result lists roles whose facts or own configurations differ. In check mode
        // that aborts before anything is saved. In update mode the report configuration is saved
        // and all report facts are refilled.
        String roleDifferent = checkFactsAndRoles(report, unitsConfiguration, updateFacts, currentConfig);
        if (StringUtils.isNotBlank(roleDifferent)) {
            if (!updateFacts) {
                throw new UnitsConfigRoleChangesException(roleDifferent);
            }
        }
        unitsConfigurationRepository.save(currentConfig);
        unitService.updateAllFacts(report.getId(), currentConfig);
    }

    /**
     * Works through every role of the report and collects titles. A role with mismatching facts
     * gets a "<br/>" separator and skips the configuration comparison. A role whose own stored
     * configuration differs gets "; ". In update mode its facts are rewritten first, so every role
     * reaches checkRoles and receives the report settings.
     */
    private String checkFactsAndRoles(XbrlReport report, UnitsConfiguration unitsConfiguration, Boolean updateFacts, UnitsConfiguration currentConfig) {
        StringBuilder roleDifferent = new StringBuilder();
        System.out.println("checkFactsAndRoles:start");
        List<XbrlReportRole> roles = report.getXbrlReportRoles();
        for (XbrlReportRole r : roles) {
            System.out.println("checkFactsAndRoles:" + r.getTitle());
            List<XbrlValue> xbrlValues = new ArrayList<XbrlValue>();
            updateAllFactsByRole(report, r, currentConfig, updateFacts, xbrlValues);
            if (CollectionUtils.isNotEmpty(xbrlValues)) {
                roleDifferent.append(r.getTitle()).append("<br/>");
                continue;
            }
            checkRoles(unitsConfiguration, updateFacts, roleDifferent, r);
        }
        System.out.println("checkFactsAndRoles:end");
        return roleDifferent.toString();
    }

    private void checkRoles(UnitsConfiguration unitsConfiguration, Boolean updateFacts, StringBuilder roleDifferent, XbrlReportRole r) {
        UnitsConfiguration roleConfig = null;
        // If several stored configurations share the role system id, the last one found is used.
        for (UnitsConfiguration unitsConfiguration1 : unitsConfigurationRepository.findAll()) {
            if (r.getSystemId().equals(unitsConfiguration1.getXbrlReportRoleSystemId())) {
                roleConfig = unitsConfiguration1;
            }
        }
        if (roleConfig != null) {
            // Any difference in currency or in the eight decimals and precision fields counts as a
            // change. The role title is recorded in both modes; the role configuration is
            // overwritten only in update mode.
            if (!roleConfig.getCurrency().equals(unitsConfiguration.getCurrency()) ||
                    roleConfig.getCurrencyPrecision() != unitsConfiguration.getCurrencyPrecision() ||
                    roleConfig.getCurrencyDecimals() != unitsConfiguration.getCurrencyDecimals() ||
                    roleConfig.getDecimalPrecision() != unitsConfiguration.getDecimalPrecision() ||
                    roleConfig.getDecimalDecimals() != unitsConfiguration.getDecimalDecimals() ||
                    roleConfig.getIntegerDecimals() != unitsConfiguration.getIntegerDecimals() ||
                    roleConfig.getIntegerPrecision() != unitsConfiguration.getIntegerPrecision() ||
                    roleConfig.getSharesDecimals() != unitsConfiguration.getSharesDecimals() ||
                    roleConfig.getSharesPrecision() != unitsConfiguration.getSharesPrecision()) {
                roleDifferent.append(r.getTitle()).append("; ");
                if (updateFacts) {
                    copyAndSafeConfigRole(unitsConfiguration, roleConfig);
                }
            }
        } else {
            // A role without its own configuration is not reported as different. In update mode it
            // gets a new one carrying the report's values.
            if (updateFacts) {
                roleConfig = new UnitsConfiguration();
                roleConfig.setXbrlReportRoleSystemId(r.getSystemId());
                copyAndSafeConfigRole(unitsConfiguration, roleConfig);
            }
        }
    }

    private void copyAndSafeConfigRole(UnitsConfiguration unitsConfiguration, UnitsConfiguration roleConfig) {
        copyLocalDataFields(unitsConfiguration, roleConfig);
        unitsConfigurationRepository.save(roleConfig);
    }

    /**
     * The role is reloaded by id, and its own report supplies the facts, so the report argument is
     * not used for lookups. If the role is not found, the error is only logged: xbrlValues stays
     * empty, and callers treat the role as unchanged.
     */
    private void updateAllFactsByRole(final XbrlReport report, XbrlReportRole role, final UnitsConfiguration currentConfig, final Boolean updateFacts, final List<XbrlValue> xbrlValues) {
        try {
            XbrlReportRole xbrlReportRole = xbrlReportService.findReportRole(role.getId());
            final XbrlReport xbrlReport = xbrlReportRole.getXbrlReport();
            iterateTablelinkbaseValues(xbrlReport, xbrlReportRole, new Consumer<XbrlValue>() {
                @Override
                public void accept(XbrlValue xbrlValue) {
                    if (!updateFacts) {
                        if (!checkFact(xbrlValue, currentConfig)) {
                            xbrlValues.add(xbrlValue);
                        }
                    } else {
                        // Update mode refills each fact's unit data from currentConfig and
                        // persists it immediately, one fact at a time.
                        unitService.fillValue(xbrlReport.getId(), xbrlValue, currentConfig);
                        xbrlValueCrudService.update(xbrlValue);
                    }
                }
            });
        } catch (NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }


    /**
     * Example: with the default configuration, a monetary fact with decimals -3, null precision
     * and unit "RUB" matches. Any data type not listed here always matches, so it is never
     * reported.
     */
    private boolean checkFact(XbrlValue xbrlValue, UnitsConfiguration currentConfig) {
        switch (xbrlValue.getDataType()) {
            case MONETARY: {
                return xbrlValue.getPrecision() == currentConfig.getCurrencyPrecision()
                        && xbrlValue.getDecimals() == currentConfig.getCurrencyDecimals()
                        && xbrlValue.getXbrlUnit().equals(currentConfig.getCurrency());
            }
            case SHARES: {
                return xbrlValue.getPrecision() == currentConfig.getSharesPrecision()
                        && xbrlValue.getDecimals() == currentConfig.getSharesDecimals();
            }
            case DECIMALS: {
                return xbrlValue.getPrecision() == currentConfig.getDecimalPrecision()
                        && xbrlValue.getDecimals() == currentConfig.getDecimalDecimals();
            }
            case INTEGER: {
                return xbrlValue.getPrecision() == currentConfig.getIntegerPrecision()
                        && xbrlValue.getDecimals() == currentConfig.getIntegerDecimals();
            }
            default:
                return true;
        }
    }

    /**
     * Turns each fact cell of the role's table into an XbrlValue. The cell's aspects resolve to a
     * context id, and the key is concept aspect value, report id and context id. Only facts that
     * already exist reach the consumer. Any failure, including one thrown by the consumer, is
     * logged and rethrown as UnitsConfigException.
     */
    private void iterateTablelinkbaseValues(final XbrlReport report, final XbrlReportRole role, final Consumer<XbrlValue> xbrlValueConsumer) {
        try {
            final TLBUiModel tlbUiModel = tableLinkBaseDataService.getTableLinkBaseUIFrom(role);
            final Map<String, String> dimensionsDefault = tlbUiModel.getDimensionsDefault();
            iterateTableLinkbaseFacts(tlbUiModel, aspectCellData -> {
                // The role id and label are set before the context search, which receives them as
                // part of the cell data.
                aspectCellData.setRoleId(role.getId());
                aspectCellData.setRoleLabel(role.getTitle());
                // A new cache with capacity 5000 is created for every cell, so nothing is cached
                // from one cell to the next.
                String contextId = editXbrlService.findContext(report, aspectCellData, dimensionsDefault, new LruCache<>(5000), false);
                if (contextId != null) {
                    AspectData concept = aspectCellData.getConcept();
                    if (concept != null) {
                        XbrlValueId xbrlValueId = new XbrlValueId(concept.getAspectValue(), report.getId(), contextId);
                        XbrlValue xbrlValue = xbrlValueCrudService.find(xbrlValueId);
                        if (xbrlValue != null) {
                            xbrlValueConsumer.accept(xbrlValue);
                        }
                    }
                }
            });
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UnitsConfigException();
        }
    }

    /**
     * Visits the cells in this order: periods, then z levels, then unwound rows, then column
     * leaves. A cell is produced only when the row's fact map has the column's data field. Its
     * aspect list joins period, z, row and column aspects in that order.
     */
    private void iterateTableLinkbaseFacts(TLBUiModel tlbUiModel, Consumer<AspectCellData> aspectCellDataConsumer) {
        List<ColumnHeader> columnLeaves = TopHeaderModel.getLeaves(tlbUiModel.getColumnList(), true);
        // This and the row aspect collection below are called only for their effect on the models;
        // their results are discarded. They run before the cells read the full aspect lists of
        // rows and columns.
        TopHeaderModel.buildColumnAspectsMap(tlbUiModel.getColumnList(), null);
        tlbUiModel.getPeriodLevelList().forEach(periodLevel -> periodLevel.getZLevelList().forEach(zLevel -> {
            List<YLevel> yLevelsUnwinded = TableLinkViewUtils.unwindYlevels(zLevel.getYLevelList());
            YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);
            IntStream.range(0, yLevelsUnwinded.size()).forEach(yIndex -> {
                YLevel yLevel = yLevelsUnwinded.get(yIndex);
                IntStream.range(0, columnLeaves.size()).forEach(xIndex -> {
                    ColumnHeader columnHeader = columnLeaves.get(xIndex);
                    String dataField = columnHeader.getDataField();
                    Map<String, Fact> factMap = yLevel.getFactMap();
                    if (factMap.containsKey(dataField)) {
                        AspectCellData aspectCellData = new AspectCellData();
                        aspectCellData.setAspectDataList(new ArrayList<>());
                        aspectCellData.setCellValue(factMap.get(dataField).getValue());
                        aspectCellData.getAspectDataList().addAll(periodLevel.getAspectDataList());
                        aspectCellData.getAspectDataList().addAll(zLevel.getAspectDataList());
                        aspectCellData.getAspectDataList().addAll(yLevel.getFullAspectDataList());
                        aspectCellData.getAspectDataList().addAll(columnHeader.getFullAspectDataList());
                        aspectCellDataConsumer.accept(aspectCellData);
                    }
                });

            });
        }));
    }

    /**
     * Copies the nine unit fields only, never the id, report or role system id.
     */
    private void copyLocalDataFields(UnitsConfiguration source, UnitsConfiguration dest){
        dest.setCurrency(source.getCurrency());
        dest.setCurrencyPrecision(source.getCurrencyPrecision());
        dest.setCurrencyDecimals(source.getCurrencyDecimals());
        dest.setSharesPrecision(source.getSharesPrecision());
        dest.setSharesDecimals(source.getSharesDecimals());
        dest.setDecimalPrecision(source.getDecimalPrecision());
        dest.setDecimalDecimals(source.getDecimalDecimals());
        dest.setIntegerPrecision(source.getIntegerPrecision());
        dest.setIntegerDecimals(source.getIntegerDecimals());
    }

}
