package ru.ixravik.xbrl.converter.service.import_export;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.TypedMemberDomainValueIsEmptyException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyIdentifierException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyPeriodException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptySchemeException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.enums.XmlContentType;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.validation.PositionInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationAspectInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.NamespacesService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.utils.PeriodicallyExecutor;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.XbrlXmlParser;

@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {
    private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);
    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;
    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private ConfigProperties configProperties;
    @Autowired
    private XbrlPackageService xbrlPackageService;
    @Autowired
    private XbrlPeriodService xbrlPeriodService;
    @Autowired
    private NotificationEventService notificationEventService;
    @Autowired
    private EventLogService eventLogService;
    @Autowired
    private PresentationDefinitionService presentationDefinitionService;
    @Autowired
    private NamespacesService namespacesService;
    private Map<String, String> footnoteFactIdNewExistingMap = new HashMap<>();
    private ValidationLogInfo validationLogInfo = new ValidationLogInfo();
    private Set<String> uniqueUnitIdCheck = new HashSet<>();
    private Set<String> uniqueContextIdCheck = new HashSet<>();
    
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlParserStatistics importXml(Long xbrlReportId, InputStream inputStream, Boolean isOverwriteData, Boolean isCreateLog, Boolean isRepairTagselectors, EventLog.EventLogType eventLogType, String xbrlFullPath)
            throws IOException, XbrlImportException, NotFoundException, IncompatibleSchemaRefException {
        
        
        final AtomicBoolean hasErrors = new AtomicBoolean(false);
        final AtomicBoolean hasWarnings = new AtomicBoolean(false);

        final Date start = new Date();
        ImportXbrlServiceImpl.log.info("Import from XBRL XML started...");

        final XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        final XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        final List<XbrlPeriod> allPeriods = xbrlPeriodService.findAll();

        final XbrlParserStatistics xbrlParserStatistics = new XbrlParserStatistics();

        PeriodicallyExecutor periodicallyExecutor = null;
        final Map<String, String> usedUnits = new HashMap<>();
        final Set<String> valueUserNamespaceSet = new HashSet<>();
        
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        
        try {
            periodicallyExecutor = new PeriodicallyExecutor(1, () -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT, new NotificationEvent(xbrlParserStatistics.printState())));
            
            final String expectedSchema = xbrlPackage.getPathToXsd();

            final Map<String, String> conceptLabelMap = presentationDefinitionService.getConceptLabels();
            final Map<String, String> conceptNameLabelMap = presentationDefinitionService.getConceptNameLabelMap();

            footnoteFactIdNewExistingMap.clear();

            Map<String, String> contextMap = new HashMap<>();
            Map<String, String> existingContexts = xbrlContextCrudService.streamAll().collect(Collectors.toMap(XbrlContext::buildPeriodAndDimensionsHash, XbrlContext::getXbrlContextIdContextId));
            new XbrlXmlParser(configProperties.getXbrl(), inputStream, namespacesService.getDefaultPrefixes(), expectedSchema, eventMessage -> eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport), xbrlFullPath) {
                
                @Override
                public void addError(String eventMessage) {
                    eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                    hasErrors.set(true);
                }
                
                @Override
                public void addWarning(String eventMessage) {
                    eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                    hasWarnings.set(true);
                }
                
                @Override
                public void addContextError(String id, String message) {
                    var iai = new ValidationAspectInfo();
                    iai.setContentType(XmlContentType.CONTEXT);
                    validationLogInfo.getErrorContextMap().put(id, iai);
                    addWarning(message);
                }
                
                @Override
                public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    
                    String contextId = xbrlContext.getXbrlContextId().getContextId();
                    
                    
                    var errorContextMap = validationLogInfo.getErrorContextMap();
                    if ((errorContextMap != null) && errorContextMap.keySet().contains(contextId)) {
                        String message = errorContextMap.get(contextId).getMessage();
                        if (!StringUtils.startsWith(message, "xml.3.3.1:idMustBeUnique Element xbrli:context id") ||  uniqueContextIdCheck.contains(contextId)) {
                            log.info("Загрузка отчета. Для контекста {} определена ошибка при валидации, пропускается.", contextId);
                            return;
                        }
                    }
                    
                    boolean contextHasErrors = false;

                    try {
                        saveContext(xbrlContext, xbrlPackage, allPeriods, contextMap, existingContexts);
                        xbrlParserStatistics.incContexts();
                    } catch (XbrlContextEmptyPeriodException e) {
                        String eventMessage = "Не указано значение периода для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
                    } catch (XbrlContextEmptyIdentifierException e) {
                        String eventMessage = "Не указано значение Identifier для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
                    } catch (XbrlContextEmptySchemeException e) {
                        String eventMessage = "Не указано значение Scheme для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
                    } catch (TypedMemberDomainValueIsEmptyException e) {
                        String eventMessage = "Не указано значение domainValue для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
	                }
                    if (!contextHasErrors) {
                        uniqueContextIdCheck.add(contextId);
                    }
                    if (contextHasErrors && (!errorContextMap.keySet().contains(contextId))) {
                        var iai = new ValidationAspectInfo();
                        iai.setId(contextId);
                        iai.setContentType(XmlContentType.CONTEXT);
                        errorContextMap.put(contextId, iai);
                    }
                }
                
                @Override
                public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String fileName, PositionInfo positionInfo) throws NotFoundException {
                    xbrlParserStatistics.incValues();

                	if (xbrlReportService.isLastActionCanceled()) {
                		cancelImport();
                	}
                    
                    if (xbrlValue == null) {
                        log.error("Импорт xml. XbrlValue пустой. Контекст {}", contextId);
                        return;
                    }
                    
                    var errorContextMap = validationLogInfo.getErrorContextMap();
                    if ((errorContextMap != null) && errorContextMap.keySet().contains(contextId) && !uniqueContextIdCheck.contains(contextId)) {
                        log.info("Загрузка отчета. Для контекста {} определена ошибка при валидации, факт {} пропускается.", contextId, xbrlValue.getXbrlValueId().getElementLabel());
                        eventLogService.createEventLogMessageInNewTransaction("Загрузка отчета. Для контекста " + contextId + " определена ошибка при валидации, факт " + xbrlValue.getXbrlValueId().getElementLabel() + " пропускается.", eventLogType, xbrlReport);
                        return;
                    }
                    
                    if (StringUtils.isNotBlank(unitId)) {
                        var errorUnitMap = validationLogInfo.getErrorUnitMap();
                        if ((errorUnitMap != null) && errorUnitMap.keySet().contains(unitId) && !uniqueUnitIdCheck.contains(unitId)) {
                            log.info("Загрузка отчета. Для единицы измерения {} определена ошибка при валидации, факт {} пропускается.", unitId, xbrlValue.getXbrlValueId().getElementLabel());
                            eventLogService.createEventLogMessageInNewTransaction(String.format("Загрузка отчета. Для единицы измерения %s определена ошибка при валидации, факт %s пропускается.", unitId, xbrlValue.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                            return;
                        }
                    }
                    
                    if (StringUtils.isNotBlank(xbrlValue.getId())) {
                        var errorValueMap = validationLogInfo.getErrorValueMap();
                        if (errorValueMap != null) {
                            List<ValidationAspectInfo> validationAspectInfoList = errorValueMap.get(xbrlValue.getId());
                            if (!CollectionUtils.isEmpty(validationAspectInfoList) && (validationAspectInfoList.size() == 1)) {
                                var validationAspectInfo = validationAspectInfoList.get(0);
                                if ((validationAspectInfo != null) && (validationAspectInfo.getXmlIndex().intValue() == -1))
                                {
                                    log.info("Загрузка отчета. Для факта {} id {} контекст {} определена ошибка при валидации, пропускается.", xbrlValue.getXbrlValueId().getElementLabel(), xbrlValue.getId(), contextId);
                                    return;
                                }
                            }
                        }
                    }
                    
                                        
                    var errorValueMap = validationLogInfo.getErrorValueMap();
                    if ((errorValueMap != null) && (positionInfo.getElementNumber() != null))
                    {
                        List<ValidationAspectInfo> validationAspectInfoList = errorValueMap.get(xbrlValue.getXbrlValueId().getElementLabel());
                        if (!CollectionUtils.isEmpty(validationAspectInfoList)) {
                            for (var validationAspectInfo : validationAspectInfoList) {
                                if ((validationAspectInfo.getXmlIndex() != null)) {
                                    // ошибки Custom не учитываются, если в списке есть ошибка EBA.2.16
                                    if (StringUtils.startsWith(validationAspectInfo.getMessage(), "Custom") && validationAspectInfoList.stream().anyMatch(it -> StringUtils.startsWith(it.getMessage(), "EBA.2.16"))) {
                                       continue;
                                    }
                                    if (validationAspectInfo.getXmlIndex().equals(positionInfo.getElementNumber()))
                                    {
                                        if (StringUtils.startsWith(validationAspectInfo.getMessage(), "xbrldie:PrimaryItemIsNotDefinedForEntryPoint")) {
                                            eventLogService.createEventLogMessageInNewTransaction(
                                                    String.format("Точка данных отсутствует в модели данных: Факт %s контекст %s значение %s",
                                                            xbrlValue.getXbrlValueId().getElementLabel(), contextId, xbrlValue.getValue())
                                                                    , eventLogType, xbrlReport);
                                        }
                                        log.info("Загрузка отчета. Для факта {} ({}) контекст {} определена ошибка при валидации, пропускается.", xbrlValue.getXbrlValueId().getElementLabel(), "/1/" + positionInfo.getElementNumber(), contextId);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    
                    if ((unitId != null) && !StringUtils.isBlank(unitId) || (unitId == null)) {
                        // подмена идентификатора контекста по contextMap
                        if (contextMap.containsKey(contextId)) {
                            contextId = contextMap.get(contextId);
                        }
                        boolean valueHasErrors = saveValue(contextId, unitId, xbrlValue, xbrlReport, isOverwriteData, usedUnits, isRepairTagselectors, eventLogType);
                        if (valueHasErrors) {
                            hasWarnings.set(true);
                        }
                        else {
                            valueUserNamespaceSet.add(xbrlValue.getElementUri()); // не добавляем, если была ошибка
                        }
                        
                        xbrlParserStatistics.incValuesSaved();
                    }
                    else {

                        final EventLog eventLog = new EventLog();
                        eventLog.setEventLogType(eventLogType);
                        String conceptLabel = xbrlValue.getXbrlValueId().getElementLabel();
                        String concept = conceptLabelMap.get(conceptLabel);
                        if (StringUtils.isBlank(concept)) {
                            concept = conceptNameLabelMap.get(conceptLabel);
                        }
                        if (StringUtils.isBlank(concept)) {
                            concept = conceptLabel;
                        }
                        eventLog.setConcept(concept);

                        String eventMessage = "Описание факта не имеет значения в ссылке unitRef. Контекст " + contextId;
                        eventLog.setMessage(eventMessage);
                        eventLog.setXbrlReportId(xbrlReport.getId());
                        eventLogService.create(eventLog);

                        hasWarnings.set(true);
                    }
                }
                
                @Override
                public void processXbrlUnit(XbrlUnit unit, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                    	cancelImport();
                    }
                    
                    String unitId = unit.getXbrlUnitId().getUnitId();
                    var errorUnitMap = validationLogInfo.getErrorUnitMap();
                    if ((errorUnitMap != null) && ((errorUnitMap.keySet().contains(unitId)))) {
                        String message = errorUnitMap.get(unitId).getMessage();
                        if (!StringUtils.startsWith(message, "xml.3.3.1:idMustBeUnique Element xbrli:unit id") || uniqueUnitIdCheck.contains(unitId)) {
                            log.info("Загрузка отчета. Для единицы измерения {} определена ошибка при валидации, загрузка пропускается.", unitId);
                            eventLogService.createEventLogMessageInNewTransaction(String.format("Для единицы измерения id = %s определена ошибка при валидации: %s ", unitId, errorUnitMap.get(unitId).getMessage()), eventLogType, xbrlReport);
                            return;
                        }
                    }
                    
                    boolean unitHasErrors = saveUnit(unit, xbrlReport, usedUnits, eventLogType);
                    if (!unitHasErrors) {
                        uniqueUnitIdCheck.add(unitId);
                    }
                    
                    if (unitHasErrors && (!errorUnitMap.keySet().contains(unitId))) {
                        var iai = new ValidationAspectInfo();
                        iai.setId(unitId);
                        iai.setContentType(XmlContentType.UNIT);
                        errorUnitMap.put(unitId, iai);
                    }
                    else {
                        xbrlParserStatistics.incUnits();                      
                    }
                }
                
                @Override
                public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                    	cancelImport();
                    }

                    saveFootnote(xbrlFootnote, xbrlReport, eventLogType);
                    xbrlParserStatistics.incFootnotes();
                }
                
            };

            processValueUsedNamespace(valueUserNamespaceSet);
        }
        catch (ActionCancelledException e) {
            throw new ActionCancelledException();
        }
        catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
        	periodicallyExecutor.stop();
        }

        log.info("Import from XBRL XML completed in " + (new Date().getTime()-start.getTime()) + " msec");
        logStat();
        
        if (hasErrors.get()) {
        	xbrlParserStatistics.setImportErrorLevel(ImportErrorLevel.Error);
        }
        else if (hasWarnings.get()) {
        	xbrlParserStatistics.setImportErrorLevel(ImportErrorLevel.Warning);
        }
        
        return xbrlParserStatistics;
    }
}
