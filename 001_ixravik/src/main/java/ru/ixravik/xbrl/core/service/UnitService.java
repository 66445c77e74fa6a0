/*
 * Assigns each XBRL fact a unit, decimals and precision based on its data type and a units
 * configuration. Monetary facts get a unit whose measure is "iso4217:" plus the configured
 * currency, shares facts get an xbrli:shares unit, and decimal and integer facts share an
 * xbrli:pure unit. Each unit is looked up by measure within one report and created when it is
 * missing. updateAllFacts rewrites stored facts in bulk by data type, while fillValue and
 * fillValueXls fill one value in memory; fillValueXls also caches data types and unit ids in bean
 * fields. clearUnusedXbrlUnits deletes units whose unit id appears in no used-unit row.
 */
package ru.ixravik.xbrl.core.service;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnitId;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.repository.XbrlUnitRepository;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;

@Service
public class UnitService {
    private static final Logger log = LoggerFactory.getLogger(UnitService.class);
    /**
     * Measures used to find the shares and pure units; SHARES and PURE below become the unit ids
     * of those units when they are created.
     */
    public static final String XBRLI_PURE = "xbrli:pure";
    public static final String XBRLI_SHARES = "xbrli:shares";
    public static final String XBRLI = "xbrli";
    public static final String ISO4217 = "iso4217";
    public static final String SHARES = "SHARES";
    public static final String PURE = "PURE";

    @Autowired
    private XbrlUnitCrudService xbrlUnitCrudService;

    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;

    @Autowired
    private ConceptService conceptService;

    @Autowired
    private XbrlUnitRepository xbrlUnitRepository;

    /**
     * All three units are resolved before the loop, so each is found or created in the report even
     * when it has no facts of that type.
     */
    @Transactional(value = "cacheTransactionManager")
    public void updateAllFacts(Long xbrlReportId, UnitsConfiguration currentConfig) {
        XbrlUnit monetaryUnit = findOrCreateMonetaryUnit(xbrlReportId, currentConfig);
        XbrlUnit sharesUnit = findOrCreateSharesUnit(xbrlReportId, currentConfig);
        XbrlUnit pureUnit = findOrCreatePureUnit(xbrlReportId, currentConfig);

        // OTHER has no case here, so their facts keep their current unit, decimals and
        // precision.
        for (DataType dataType : DataType.values()) {
            switch (dataType) {
                case MONETARY -> {
                    this.xbrlValueCrudService.updateUnitDecimalsPrecisionByDataType(DataType.MONETARY, monetaryUnit, currentConfig.getCurrencyDecimals(), currentConfig.getCurrencyPrecision());
                }
                case SHARES -> {
                    this.xbrlValueCrudService.updateUnitDecimalsPrecisionByDataType(DataType.SHARES, sharesUnit, currentConfig.getSharesDecimals(), currentConfig.getSharesPrecision());
                }
                case DECIMALS -> {
                    this.xbrlValueCrudService.updateUnitDecimalsPrecisionByDataType(DataType.DECIMALS, pureUnit, currentConfig.getDecimalDecimals(), currentConfig.getDecimalPrecision());
                }
                case INTEGER -> {
                    this.xbrlValueCrudService.updateUnitDecimalsPrecisionByDataType(DataType.INTEGER, pureUnit, currentConfig.getIntegerDecimals(), currentConfig.getIntegerPrecision());
                }
            }
        }
    }

    // Caches: data type per concept label, unit id per data type
    HashMap<String, DataType> dataTypes = new HashMap<>();
    /**
     * Keyed by DataType, so DECIMALS and INTEGER get separate entries that both hold the pure unit
     * id.
     */
    HashMap<DataType, String> xbrlUnits = new HashMap<>();
    // Report id and currency the cached unit ids belong to
    private Long xbrlUnitsReportId;
    private String xbrlUnitsCurrency;
    /**
     * Cached version of fillValue. The two maps live as long as this bean. The unit id map is
     * cleared whenever the report id or the configured currency changes; the data type map is
     * never cleared.
     */
    public void fillValueXls(Long xbrlReportId, XbrlValue xbrlValue, UnitsConfiguration unitsConfiguration) {
        // A data type already set on the value is kept. Only a null one is filled, first from the
        // label cache and otherwise from ConceptService, whose answer is then cached under the
        // element label.
        if (xbrlValue.getDataType() == null) {
            DataType dataType = dataTypes.get(xbrlValue.getXbrlValueId().getElementLabel());
            if (dataType == null) {
                log.info("fillValueXls getDataType for " + xbrlValue.getXbrlValueId().getElementLabel());
                xbrlValue.setDataType(this.conceptService.findTypeByConcept(xbrlValue.getXbrlValueId().getElementLabel()));
                dataTypes.putIfAbsent(xbrlValue.getXbrlValueId().getElementLabel(), xbrlValue.getDataType());
            } else {
                xbrlValue.setDataType(dataType);
            }
        }

        // Objects.equals also covers the first call, when both fields are still null. For example,
        // after calls for report 7 with RUB, a call for report 7 with USD clears the map, so the
        // monetary id is resolved again for measure "iso4217:USD".
        if (!Objects.equals(xbrlUnitsReportId, xbrlReportId) || !Objects.equals(xbrlUnitsCurrency, unitsConfiguration.getCurrency())) {
            xbrlUnits.clear();
            xbrlUnitsReportId = xbrlReportId;
            xbrlUnitsCurrency = unitsConfiguration.getCurrency();
        }

        // A cache hit skips the repository. A miss goes through the find-or-create helpers, which
        // may insert a unit, and the resolved id is then cached for this data type.
        String xbrlUnit = xbrlUnits.get(xbrlValue.getDataType());

        if (xbrlUnit == null) {
            log.info("xbrlUnit for " + xbrlValue.getDataType());
            switch (xbrlValue.getDataType()) {
                case MONETARY -> {
                    XbrlUnit monetaryUnit = findOrCreateMonetaryUnit(xbrlReportId, unitsConfiguration);
                    xbrlUnit = monetaryUnit.getXbrlUnitId().getUnitId();
                }

                case SHARES -> {
                    XbrlUnit shareUnit = findOrCreateSharesUnit(xbrlReportId, unitsConfiguration);
                    xbrlUnit = shareUnit.getXbrlUnitId().getUnitId();
                }

                // Both types resolve to the same pure unit, but each is cached under its own key
                // on its first miss.
                case DECIMALS, INTEGER -> {
                    XbrlUnit pureUnit = findOrCreatePureUnit(xbrlReportId, unitsConfiguration);
                    xbrlUnit = pureUnit.getXbrlUnitId().getUnitId();
                }

                // This type gets a fixed unit string so it is cached too. The switch below has
                // no case for it, so the string is never written to the value.
                case OTHER -> {
                    xbrlUnit = "ffff####";
                }
            }

            xbrlUnits.putIfAbsent(xbrlValue.getDataType(), xbrlUnit);

        }

        XbrlUnit pureUnit = null;

        // Decimals and precision are read from the passed configuration on every call, not from
        // the cache, so they follow that configuration even when the unit id is cached.
        switch (xbrlValue.getDataType()) {
            case MONETARY -> {
                xbrlValue.setDecimals(unitsConfiguration.getCurrencyDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getCurrencyPrecision());
                xbrlValue.setXbrlUnit(xbrlUnit);
            }

            case SHARES -> {
                xbrlValue.setDecimals(unitsConfiguration.getSharesDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getSharesPrecision());
                xbrlValue.setXbrlUnit(xbrlUnit);
            }

            case DECIMALS -> {
                xbrlValue.setDecimals(unitsConfiguration.getDecimalDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getDecimalPrecision());
                xbrlValue.setXbrlUnit(xbrlUnit);
            }

            case INTEGER -> {
                xbrlValue.setDecimals(unitsConfiguration.getIntegerDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getIntegerPrecision());
                xbrlValue.setXbrlUnit(xbrlUnit);
            }
        }

    }

    /**
     * Uncached version: it fills a missing data type from ConceptService and queries the unit
     * repository on every call for the types handled below.
     */
    public void fillValue(Long xbrlReportId, XbrlValue xbrlValue, UnitsConfiguration unitsConfiguration) {
        if (xbrlValue.getDataType() == null) {
            xbrlValue.setDataType(this.conceptService.findTypeByConcept(xbrlValue.getXbrlValueId().getElementLabel()));
        }

        XbrlUnit pureUnit = null;

        // OTHER has no case here, so such values keep their current unit, decimals and precision.
        switch (xbrlValue.getDataType()) {
            case MONETARY -> {
                XbrlUnit monetaryUnit = findOrCreateMonetaryUnit(xbrlReportId, unitsConfiguration);
                xbrlValue.setDecimals(unitsConfiguration.getCurrencyDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getCurrencyPrecision());
                xbrlValue.setXbrlUnit(monetaryUnit.getXbrlUnitId().getUnitId());
            }

            case SHARES -> {
                XbrlUnit shareUnit = findOrCreateSharesUnit(xbrlReportId, unitsConfiguration);
                xbrlValue.setDecimals(unitsConfiguration.getSharesDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getSharesPrecision());
                xbrlValue.setXbrlUnit(shareUnit.getXbrlUnitId().getUnitId());
            }

            case DECIMALS -> {
                pureUnit = findOrCreatePureUnit(xbrlReportId, unitsConfiguration);
                xbrlValue.setDecimals(unitsConfiguration.getDecimalDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getDecimalPrecision());
                xbrlValue.setXbrlUnit(pureUnit.getXbrlUnitId().getUnitId());
            }

            case INTEGER -> {
                pureUnit = findOrCreatePureUnit(xbrlReportId, unitsConfiguration);
                xbrlValue.setDecimals(unitsConfiguration.getIntegerDecimals());
                xbrlValue.setPrecision(unitsConfiguration.getIntegerPrecision());
                xbrlValue.setXbrlUnit(pureUnit.getXbrlUnitId().getUnitId());
            }
        }

    }

    /**
     * The currency code is both part of the measure and the unit id. For example, currency "RUB"
     * gives measure "iso4217:RUB", which is searched only within the given report, and creates
     * unit id "RUB" if it is absent.
     */
    private XbrlUnit findOrCreateMonetaryUnit(Long xbrlReportId, UnitsConfiguration currentConfig) {
        final String unitId = currentConfig.getCurrency();
        String measure = String.join(":", ISO4217, unitId);

        XbrlUnit xbrlUnit = this.xbrlUnitCrudService.findByMeasure(measure, xbrlReportId);

        if (xbrlUnit == null) {
           xbrlUnit = createXbrlUnit(xbrlReportId, unitId, measure);
        }

        return xbrlUnit;
    }

    /**
     * The measure is fixed, so each report holds at most one unit created here, with id SHARES.
     */
    private XbrlUnit findOrCreateSharesUnit(Long xbrlReportId, UnitsConfiguration currentConfig) {
        XbrlUnit xbrlUnit = this.xbrlUnitCrudService.findByMeasure(XBRLI_SHARES, xbrlReportId);

        if (xbrlUnit == null) {
            xbrlUnit = createXbrlUnit(xbrlReportId, SHARES, XBRLI_SHARES);
        }

        return xbrlUnit;
    }

    /**
     * Shared by DECIMALS and INTEGER facts; it is created with id PURE the first time either type
     * needs it in a report.
     */
    private XbrlUnit findOrCreatePureUnit(Long xbrlReportId, UnitsConfiguration currentConfig) {
        XbrlUnit xbrlUnit = this.xbrlUnitCrudService.findByMeasure(XBRLI_PURE, xbrlReportId);

        if (xbrlUnit == null) {
            xbrlUnit = createXbrlUnit(xbrlReportId, PURE, XBRLI_PURE);
        }

        return xbrlUnit;
    }

    /**
     * A blank unit id returns null without any lookup. The prefix is lower-cased but the unit id
     * keeps its case in the measure. For example, prefix "ISO4217" and unit id "usd" give measure
     * "iso4217:usd", and a created unit gets id "USD".
     */
    public XbrlUnit findOrCreateUnit(Long xbrlReportId, String prefix, String unitId) {
        if (StringUtils.isBlank(unitId)) return null;

        String measure = String.join(":", prefix.toLowerCase(), unitId);

        XbrlUnit xbrlUnit = this.xbrlUnitCrudService.findByMeasure(measure, xbrlReportId);

        if (xbrlUnit == null) {
            xbrlUnit = createXbrlUnit(xbrlReportId, unitId, measure);
        }

        return xbrlUnit;
    }

    /**
     * The unit id is upper-cased while the measure keeps its case, and the unit id plus the report
     * id form the key. The instance returned by the CRUD service is what callers read the unit id
     * from.
     */
    private XbrlUnit createXbrlUnit(Long xbrlReportId, String unitId, String measure) {
        final XbrlUnit newXbrlUnit = new XbrlUnit();
        newXbrlUnit.setMeasure(measure);
        final XbrlUnitId xbrlUnitId = new XbrlUnitId();
        xbrlUnitId.setUnitId(unitId.toUpperCase());
        xbrlUnitId.setXbrlReportId(xbrlReportId);
        newXbrlUnit.setXbrlUnitId(xbrlUnitId);
        XbrlUnit xbrlUnit = this.xbrlUnitCrudService.create(newXbrlUnit);
        log.info("Created unit " + xbrlUnit);
        return xbrlUnit;
    }

    /**
     * Loads units from every report and compares them with the used-unit pairs by unit id alone.
     * The pair's Integer and the report id are never checked, so a unit stays while any used row
     * carries the same id. Each unit scans the whole used list.
     */
    public void clearUnusedXbrlUnits() {
        List<XbrlUnit> allUnits = this.xbrlUnitRepository.findAll();
        List<Pair<String, Integer>> usedUnits = this.xbrlUnitRepository.findUsedUnits();

        allUnits.stream().forEach(u -> {
            // Null keys are skipped, so a used row without a unit id never keeps a unit alive.
            boolean exists = usedUnits.stream().anyMatch(used -> used.getKey() != null && used.getKey().equals(u.getXbrlUnitId().getUnitId()));

            if (!exists) {
                log.warn("Delete unused unit: {}", u);
                this.xbrlUnitRepository.delete(u);
            }
        });
    }
}
