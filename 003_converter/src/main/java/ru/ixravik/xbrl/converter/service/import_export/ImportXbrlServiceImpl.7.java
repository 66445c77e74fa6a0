package ru.ixravik.xbrl.converter.service.import_export;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.service.CellEditableCheckerService;
import ru.ixravik.xbrl.converter.service.ConceptInMemoryService;
import ru.ixravik.xbrl.converter.service.EnumerationsService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.utils.LruCache;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XlsxParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XslxSheet;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.presentation_definition.XlsxPresentationDefinitionParser;

@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {
    private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private EnumerationsService enumerationsService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private CellEditableCheckerService cellEditableCheckerService;

    /**
     * Callback for one parsed batch. Bad cells are logged and skipped, the rest are saved in one
     * saveCellsXls call, and any logged problem sets hasErrors.
     */
    private void validateAndSaveValues(PresentationDefinitionRole role,
                                       Long xbrlReportId,
                                       Boolean isOverwriteData,
                                       XbrlPackage xbrlPackage,
                                       AtomicLong saveDataDuration,
                                       LruCache<ContextCacheKey, String> contexIdLruCache,
                                       Map<String, String> cachedDimensionsDefault,
                                       AtomicBoolean hasErrors,
                                       List<AspectCellData> aspectCellDataList,
                                       NotificationEvent notificationEvent,
                                       String warningTitle,
                                       XbrlParserStatistics statistics) {
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT, notificationEvent);

//                                Проверка отмены
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

//        Проверка ролей
        for (Integer line : XlsxParser.incorrectImportedAxisLines) {
            addError(xbrlReportId, hasErrors, null, warningTitle,
                    "В шаблоне роли пропущено значение оси в строке: " + line, XlsxParser.importedRoleTitle);
        }
        if (!XlsxParser.isRoleWithCorrectXAxis) {
            addError(xbrlReportId, hasErrors, null, warningTitle,
                    "В столбце шаблона роли пропущено значение оси X", XlsxParser.importedRoleTitle);
        }

        // With a null or empty list, only the notification and the role checks above take place,
        // and nothing is saved.
        if (!CollectionUtils.isEmpty(aspectCellDataList)) {
            List<AspectCellData> validatedCells = new ArrayList<>();
            aspectCellDataList.forEach((aspectCellData) -> {
//                                Проверка отмены
                if (xbrlReportService.isLastActionCanceled()) {
                    cancelImport();
                }

                // incValues counts every cell seen; incValuesSaved counts only the cells that pass
                // every check.
                statistics.incValues();
                if (aspectCellData.isMerged()) {
                    addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                            "Лист содержит объединенные ячейки", null);
                } else if (cellEditableCheckerService.checkNotEditable(aspectCellData)) {
                    addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                            "Нередактируемая ячейка: " + aspectCellData.getCellValue(), null);
                } else if (!aspectCellData.validate()) {
                    addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                            "Неверные данные: " + aspectCellData.getCellValue(), null);
                } else {
                    boolean isError = false;
                    int enumeratedItemValidCode = CellValidator.validateEnumerationsValues(
                            enumerationsService.getEnumerations(),
                            aspectCellData.getConcept().getAspectValue(),
                            aspectCellData.getCellValue(),
                            aspectCellData.getConcept().getConceptDataType());

                    String enumerateItem = XslxSheet.getEnumeratedFactValueByLabel(enumerationsService.getEnumerations(),
                            aspectCellData.getCellValue(), aspectCellData.getConcept());
                    // The cell value is replaced by the enumeration lookup result before the code
                    // is examined, so the messages below print the replaced value, not the raw
                    // text from the sheet.
                    aspectCellData.setCellValue(enumerateItem);
                    if (enumeratedItemValidCode > 0) {
                        switch (enumeratedItemValidCode) {
                            case 1:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Неверные данные: " + aspectCellData.getCellValue(), null);
                                isError = true;
                                break;
                            case 2:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Неверные данные:  У значения типа \"Перечисление\" (enum2:enumerationItemType)" +
                                                " значение отсутствует в списке допустимых (enum2ie: InvalidEnumerationValue)", null);
                                isError = true;
                                break;
                            // Codes 3, 4 and 5 report a corrected value but leave isError false,
                            // so the cell is still saved, yet hasErrors is set and the whole
                            // import ends as not valid.
                            case 3:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue): "
                                                + aspectCellData.getCellValue(), null);
                                break;
                            case 4:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder): "
                                                + aspectCellData.getCellValue(), null);
                                break;
                            case 5:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue): "
                                                + aspectCellData.getCellValue(), null);
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder): "
                                                + aspectCellData.getCellValue(), null);
                                break;
                            default:
                        }
                        // Runs for every positive code, including 1 and 2, but only cells from
                        // codes 3 to 5 go on to be saved with the normalized value.
                        aspectCellData.setCellValue(CellValidator.validateEnum2Value(enumerationsService.getEnumerations(),
                                aspectCellData.getConcept().getAspectValue(), aspectCellData.getCellValue()));
                    }

                    if (!isError) {
                        aspectCellData.prepare();

                        AspectData aspectData = null;
                        AspectData tag = aspectCellData.getTagLabel();
                        if (tag != null) {
                            aspectData = aspectCellData.getConceptByTag(tag.getTagSelector());
                        } else {
                            aspectData = aspectCellData.getConcept();
                        }
                        // Defaults a missing type to "string", which keeps the QName comparison
                        // below from failing on null; this changes the shared AspectData.
                        if (aspectData.getXsdType() == null) {
                            aspectData.setXsdType("string");
                        }

                        // For QName concepts, a label found in the role's enumeration is swapped
                        // for its member; with no matching label the value is kept as is.
                        if ((role != null) && (aspectData.getXsdType().equals("QName"))) {
                            List<EnumerateItem> list = role.getEnumerations().get(aspectData.getAspectValue());
                            if (list != null) {
                                Optional<EnumerateItem> item = list.stream()
                                        .filter(x -> x.getLabel().equals(aspectCellData.getCellValue()))
                                        .findFirst();
                                if (item.isPresent()) {
                                    aspectCellData.setCellValue(item.get().getMember());
                                }
                            }
                        }

                        validatedCells.add(aspectCellData);
                        statistics.incValuesSaved();
                    }
                }
            });
            ContextPeriod contextPeriod = xbrlPackage.getContextPeriod();
            // The PERIOD aspect value of each cell is compared against this string, which is built
            // from the package's start and end dates.
            String ctxPeriod = (PeriodDates.buildDuration(contextPeriod.getStartDate(), contextPeriod.getEndDate())).formatDate();

            List<AspectCellData> ctxCells = new ArrayList<>();
            validatedCells.stream().forEachOrdered(validatedCell -> {
                Optional<AspectData> period = validatedCell.getAspectDataList().stream()
                        .filter(aspectData -> aspectData.getType().equals(AspectType.PERIOD))
                        .findFirst();
                if (period.isPresent() && period.get().getAspectValue().equals(ctxPeriod)) {
                    ctxCells.add(validatedCell);
                }
            });
            // removeAll drops every cell equal to one in ctxCells, and addAll at the current size
            // appends them, so cells whose period is the package's own period are saved after all
            // others while each group keeps its order.
            validatedCells.removeAll(ctxCells);
            validatedCells.addAll(validatedCells.size(), ctxCells);

            Date startSave = new Date();
            editXbrlService.saveCellsXls(xbrlPackage, validatedCells, contexIdLruCache, cachedDimensionsDefault, false, isOverwriteData);
            // Adds up the save time over all calls for the summary log.
            saveDataDuration.addAndGet(new Date().getTime() - startSave.getTime());
        }
    }

    @Transactional("cacheTransactionManager")
    @Override
    public XbrlPackage importXlsxDefAndRefreshView(Long xbrlReportId,
                                                   String xbrlFullPath,
                                                   Boolean isOverwriteData,
                                                   Boolean isCreateLog)
            throws NotFoundException, XbrlImportException {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

//                                Проверка отмены
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

        boolean hasError = false;
        try {
            importXlsxDef(xbrlPackage, xbrlReportId, xbrlFullPath, isOverwriteData, isCreateLog);
        } catch (XlsxDataNotValidRuntimeException e) {
            hasError = true;
        }

        // The package is reloaded by id, and lazy parts are loaded here, while the transaction is
        // still open.
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        processedPackage.initAllLazy();
        if (hasError) {
            processedPackage.setError("XLSX_DATA_NOT_VALID");
        }
        return processedPackage;
    }

    private void importXlsxDef(XbrlPackage xbrlPackage, Long xbrlReportId,
                               String xlsxPath, boolean isOverwriteData, boolean isCreateLog)
            throws XbrlImportException, XlsxDataNotValidRuntimeException {
        XbrlParserStatistics statistics = new XbrlParserStatistics();
        Date start = new Date();
        log.info("Import from XLSX for presentation definition started...");
        // Clears earlier XLSX entries so the log holds only this import's problems.
        eventLogService.clearXlsx();

        AtomicLong saveDataDuration = new AtomicLong();
        // One cache of at most 5000 entries is shared by every callback call of this import.
        final LruCache<ContextCacheKey, String> contexIdLruCache = new LruCache<>(5000);
        // Stays null so the lambda can capture it; every call receives null.
        Map<String, String> cachedDimensionsDefault = null;

//                                Проверка отмены
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

        AtomicBoolean hasErrors = new AtomicBoolean(false);

//        Получение данных дефиниции
        List<PresentationDefinitionRole> roles = presentationDefinitionService.getPresentationDefinitionData().getRoles();
//        Роли, загруженные из файла дефиниции
        HashSet<String> rolesFromFile = XlsxPresentationDefinitionParser.getRolesFromFile(xlsxPath);
        List<PresentationDefinitionRole> newRoles = new ArrayList<>();
long d = System.currentTimeMillis();
        // Keeps only the roles whose system id appears in the file, fetching each in full by its
        // code, in the order of the definition roles.
        for (PresentationDefinitionRole role : roles) {
            if (rolesFromFile.contains(role.getSystemId())) {
                newRoles.add(presentationDefinitionService.getPresentationDefinitionRole(role.getCode()));
            }
        }
        long d1 = System.currentTimeMillis();
        newRoles.forEach(newRole -> {
            // One put per dimension key, so a repeated key keeps the last domain found; domains
            // are set only when the role has dimensions.
            Map<String, String> domains = new HashMap<>();
            if ((newRole).getDimensions() != null) {
                newRole.getDimensions().forEach(dim -> {
                    String s = domains.put(dim.getKey(), conceptInMemoryService.findDomainByDimension(dim.getKey()));
                });
                newRole.setDomains(domains);
            }
        });
        long d2 = System.currentTimeMillis();
        System.out.println("s=" + (d1 - d) + " s2="+newRoles.size());

        // No method is called on the parser after construction; the callback is the only path
        // shown by which parsed cells are validated and saved.
        XlsxPresentationDefinitionParser xlsxParser = new XlsxPresentationDefinitionParser(xlsxPath,
                xbrlPackage,
                newRoles,
                conceptInMemoryService,
                eventLogService,
                (role, aspectCellDataList, notificationEvent) -> validateAndSaveValues(
                        role,
                        xbrlReportId,
                        isOverwriteData,
                        xbrlPackage,
                        saveDataDuration,
                        contexIdLruCache,
                        cachedDimensionsDefault,
                        hasErrors,
                        aspectCellDataList,
                        notificationEvent,
                        "Import XLSX presentation definition validation error",
                        statistics)
        );

        log.info("Import from XLSX for presentation definition completed in "
                + (new Date().getTime() - start.getTime()) + " msec. Data saved in " + saveDataDuration.get() + " msec");
        logStat();

        // Thrown only after all batches are processed, so valid cells are already saved when this
        // fires.
        if (hasErrors.get()) {
            throw new XlsxDataNotValidRuntimeException();
        }
    }

    /**
     * Records one import problem. Without a cell, the address is empty and the given role title is
     * used.
     */
    private void addError(Long xbrlReportId, AtomicBoolean hasErrors, AspectCellData aspectCellData,
                          String warningTitle, String message, String roleTitle) {
        EventLog eventLog = new EventLog();
        eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
        if (aspectCellData != null) {
            eventLog.setAddress(aspectCellData.getAddress());
            eventLog.setRole(aspectCellData.getRoleLabel());
        } else {
            eventLog.setAddress("");
            eventLog.setRole(roleTitle);
        }
        eventLog.setMessage(message);
        eventLog.setXbrlReportId(xbrlReportId);
        // A separate transaction lets the log entry persist even if the surrounding import
        // transaction does not commit.
        eventLogService.createInNewTransaction(eventLog);
        log.warn("{}: {}", warningTitle, message);
        hasErrors.set(true);
    }
}
