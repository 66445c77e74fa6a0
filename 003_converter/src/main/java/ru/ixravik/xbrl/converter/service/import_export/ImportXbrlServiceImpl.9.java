package ru.ixravik.xbrl.converter.service.import_export;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.stereotype.Service;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnitId;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.ConceptService;
import ru.ixravik.xbrl.converter.service.EnumerationsService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.repair_tagselectors.RepairTagselectorsService;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;
    @Autowired
    private XbrlUnitCrudService xbrlUnitCrudService;
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;
    @Autowired
    private CounterService counterService;
    @Autowired
    private GaugeService gaugeService;
    @Autowired
    private ConceptService conceptService;
    @Autowired
    private EventLogService eventLogService;
    @Autowired
    private PresentationDefinitionService presentationDefinitionService;
    @Autowired
    private EnumerationsService enumerationsService;
    @Autowired
    private RepairTagselectorsService repairTagselectorsService;

    /**
     * Maps an imported fact id to the id of the stored fact it was merged into. Entries build up
     * across calls on this instance and are added only when both ids are non-blank and differ.
     */
    private Map<String, String> footnoteFactIdNewExistingMap = new HashMap<>();

    /**
     * Validates one imported fact and stores it in the report, merging with a stored fact that has
     * the same id. Returns true only for enumeration codes 1 and 2 and for a monetary fact without
     * a unit; every other rejection is logged and returns false, as does a successful save.
     */
    private boolean saveValue(String contextId, String unitId, XbrlValue value, XbrlReport xbrlReport, Boolean isOverwriteData, Map<String, String> usedUnits, Boolean isRepairTagselectors, EventLog.EventLogType eventLogType) throws NotFoundException {
        boolean hasErrors = false;
        counterService.increment("saveValue");
        Date start = new Date();
        // The report id has to be set before the value id is used for the lookup further down, so
        // the lookup is scoped to this report.
        value.getXbrlValueId().setXbrlReportId(xbrlReport.getId());
        XbrlContext xbrlContext = null;
        try {
            // The context is looked up within this report only. A missing context is logged and
            // the fact is skipped.
            xbrlContext = xbrlContextCrudService.find(new XbrlContextId(contextId, xbrlReport.getId()));
        } catch (NotFoundException e) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта, контекст %s не найден (концепт %s)", contextId, value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
            hasErrors = false;
            return hasErrors;
        }
        // This runs before the context is passed to buildAspectDataList and repairValue below.
        xbrlContext.unpackAspectDataList();
        value.getXbrlValueId().setXbrlContextId(xbrlContext.getXbrlContextId().getContextId());
        // The hash is the 32-character lowercase hex MD5 of the context id.
        value.setContextIdHash(DigestUtils.md5Hex(xbrlContext.getXbrlContextId().getContextId()));
        String conceptId = value.getXbrlValueId().getElementLabel();
        AspectCellData aspectCellDataHypercube = new AspectCellData();
        List<AspectData> aspectDataList = new LinkedList<>();
        aspectDataList.add(AspectData.buildConcept(conceptId));
        List<XbrlContextDimension> list = XbrlContextDimension.dimensionsFromString(xbrlContext.getDimensions());
        list.stream().forEach(xbrlContextDimension -> {
            // Dimensions without a type add no aspect.
            if (xbrlContextDimension.getDimensionType() != null)
                aspectDataList.add(xbrlContextDimension.toAspectData());
        });
        aspectCellDataHypercube.setAspectDataList(aspectDataList);


        String xsdType = conceptService.findXsdTypeByConcept(conceptId);
        String pattern = conceptService.findPatternByConcept(conceptId);
        DataType dataType = conceptService.findTypeByConcept(conceptId);

        String stringValue = value.getValue();
        // A blank value skips type, pattern and enumeration checks but still goes through the unit
        // checks and is saved.
        if (StringUtils.isNotBlank(stringValue)) {
            boolean isXsdTypeValid = CellValidator.validateSafe(stringValue, xsdType);
            if (xsdType == null) System.out.println("ddd!!!!");
            if (stringValue == null) System.out.println("ddd");
            //если decimal и если значение начинается с точки, то ставим перед точкой ноль, например .33 становится 0.33
            if (isXsdTypeValid && "decimal".equals(xsdType) && stringValue.startsWith(".") || stringValue.startsWith("-.")) {
                // Commas become dots first, then every dot gets a leading zero. For example, "-,5"
                // becomes "-.5" and then "-0.5".
                stringValue = value.getValue()
                        .replaceAll(",", ".")
                        .replace(".", "0.");
                value.setValue(stringValue);
            }

            if (!isXsdTypeValid) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует типу %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), stringValue, xsdType), eventLogType, xbrlReport);
                return hasErrors;
            }
            // ENUM2 facts are checked against the enumeration lists below instead of a pattern.
            if (dataType != DataType.ENUM2) {
                boolean isPatternValid = CellValidator.validatePattern(stringValue, pattern);
                if (!isPatternValid) {
                    eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует паттерну %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), stringValue, pattern), eventLogType, xbrlReport);
                    return hasErrors;
                }
            }
            // A result of 0 means the value is valid. Codes 1 and 2 reject the fact. Codes 3 to 5
            // log a correction, and the value is then rewritten by validateEnum2Value below.
            int enumeratedItemValidCode = CellValidator.validateEnumerations(
                    enumerationsService.getEnumerations(), conceptId, stringValue, dataType);
            if (enumeratedItemValidCode > 0) {
                switch (enumeratedItemValidCode) {
                    case 1:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует ни одному из возможных для факта, подразумевающего выбор из списка %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), stringValue, pattern), eventLogType, xbrlReport);
                        return true;
                    case 2:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationItemType) значение отсутствует в списке допустимых (enum2ie: InvalidEnumerationValue)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        return true;
                    case 3:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        break;
                    case 4:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        break;
                    case 5:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        break;
                }
                // The corrected string lives only in stringValue. Only the overwrite branch copies
                // it onto a stored fact.
                stringValue = CellValidator.validateEnum2Value(enumerationsService.getEnumerations(), conceptId, stringValue);
            }
        }

        // dataType must not be null here, or equals throws.
        if (dataType.equals(DataType.MONETARY) && StringUtils.isBlank(unitId)) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Не указан unit для монетарного типа", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
            hasErrors = true;
            return hasErrors;
        }
        if (StringUtils.isNotBlank(unitId)) {
            XbrlUnit existingUnit = xbrlUnitCrudService.findSafe(new XbrlUnitId(unitId, xbrlReport.getId()));
            // usedUnits maps an incoming unit id to a replacement id. It is consulted only when
            // the incoming id is not found in this report.
            if (existingUnit == null && usedUnits.containsKey(unitId)) {
                unitId = usedUnits.get(unitId);
                existingUnit = xbrlUnitCrudService.findSafe(new XbrlUnitId(unitId, xbrlReport.getId()));
            }
            if (existingUnit == null) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s). Не найден unit: %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), unitId), eventLogType, xbrlReport);
                return hasErrors;
            }
            if (dataType.equals(DataType.DECIMALS)) {
                // Measures prefixed "iso4217" are currency units, so a plain decimals fact may not
                // use one.
                if (existingUnit.getMeasure().startsWith("iso4217")) {
                    eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Для числового типа используется unit монетарного типа", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                    return hasErrors;
                }
            }
            // This may be the replacement id taken from usedUnits.
            value.setXbrlUnit(unitId);
        }
        //теперь можно построить аспектДаталист
        value.buildGuid();
        value.setDataType(conceptService.findTypeByConcept(value.getXbrlValueId().getElementLabel()));
        value.buildAspectDataList(xbrlContext);
        // A null result means the fact is new and gets created.
        XbrlValue existingOrCreated = xbrlValueCrudService.find(value.getXbrlValueId());
        if (existingOrCreated == null) {
            // Tag selectors are repaired only for facts created here, never for existing ones.
            if (isRepairTagselectors) {
                repairTagselectorsService.repairValue(xbrlContext, value, eventMessage -> {
                    eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                });
            }
            existingOrCreated = xbrlValueCrudService.create(value);
        } else if (isOverwriteData) {
            existingOrCreated.setValue(stringValue);
            existingOrCreated.setDecimals(value.getDecimals());
            existingOrCreated.setPrecision(value.getPrecision());
            existingOrCreated.setXbrlUnit(value.getXbrlUnit());
        }
        String existingOrCreatedId = existingOrCreated.getId();
        String xbrlValueId = value.getId();
        //если найден и создан факты с разными ИД, надо запомнить факт (footnote referred)
        if ((!StringUtils.isBlank(existingOrCreatedId) && !StringUtils.isBlank(xbrlValueId) && !StringUtils.equals(existingOrCreatedId, xbrlValueId))) {
            // The imported id is remembered so that later references to it can be redirected to
            // the stored fact.
            footnoteFactIdNewExistingMap.put(xbrlValueId, existingOrCreatedId);
        }

        //если у найденного факта нет ИД, переносим ИД импортируемого факта
        if (StringUtils.isBlank(existingOrCreatedId) && !StringUtils.isBlank(xbrlValueId)) {
            // update is called only when the stored fact has no id of its own.
            existingOrCreated.setId(xbrlValueId);
            existingOrCreated = xbrlValueCrudService.update(existingOrCreated);
        }
        AspectCellData aspectCellData = new AspectCellData();
        aspectCellData.setAspectDataList(value.getAspectDataList());
        // The aspect data comes from the imported value, but the roles are saved against the
        // stored fact.
        presentationDefinitionService.savePresentationDefinitionRolesData(xbrlReport, existingOrCreated, aspectCellData);
        // The duration is in milliseconds.
        Long duration = new Date().getTime() - start.getTime();
        gaugeService.submit("saveValueDuration", duration.longValue());
        return hasErrors;
    }

}
