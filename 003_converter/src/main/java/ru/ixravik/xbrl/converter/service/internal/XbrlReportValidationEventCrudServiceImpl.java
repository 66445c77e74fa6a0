/*
 * Serves a report's stored validation events by tab name. "existence" maps to one assertion type,
 * while "stop-control" and "warnings" map to another type paired with a severity of ERROR or
 * WARNING. getPage and findAll first check that the report exists through the report CRUD service,
 * then query with those filters, paged or in full; an unknown tab name logs a warning and throws
 * NotFoundException. exportValidationEventsToXlsx calls findAll for each of the three tabs, turns
 * each event's stored JSON back into a ValidationEvent, has a writer fill one sheet per tab in a
 * shared workbook, and saves that workbook to a file. getTabLabel returns each tab's display
 * title.
 */
package ru.ixravik.xbrl.converter.service.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;
import ru.ixravik.xbrl.converter.repository.XbrlReportValidationEventRepository;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.validation_log.ValidationLogXlsxWriter;

@Service
public class XbrlReportValidationEventCrudServiceImpl implements XbrlReportValidationEventCrudService {

    private static final Logger log = LoggerFactory.getLogger(XbrlReportValidationEventCrudServiceImpl.class);
    /**
     * Tab keys accepted by getPage, findAll and getTabLabel; each matching _LABEL constant is the
     * title getTabLabel returns for that key.
     */
    private static final String EXISTENCE = "existence";
    public static final String EXISTENCE_LABEL = "Проверка заполнения обязательных показателей";
    public static final String STOP_CONTROL = "stop-control";
    public static final String STOP_CONTROL_LABEL = "Стоп-контроли";
    public static final String WARNINGS = "warnings";
    public static final String WARNINGS_LABEL = "Предупреждения";

    /**
     * Filter values passed to the repository queries. ERROR and WARNING split value assertions
     * between the stop-control and warnings tabs, while existence assertions are not filtered by
     * severity.
     */
    private final String EXISTENCE_ASSERTION = "existenceAssertion";
    private final String VALUE_ASSERTION = "valueAssertion";
    private final String ERROR = "ERROR";
    private final String WARNING = "WARNING";

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private XbrlReportValidationEventRepository xbrlReportValidationEventRepository;

    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public Page<XbrlReportValidationEvent> getPage(Long xbrlReportId, Integer pageName, String type) throws NotFoundException {
        // pageName is the page index given to PageRequest.of, which counts from zero. With a
        // configured page size of 50, pageName 2 returns events 101 to 150 of the filtered set.
        Integer pageSize = configProperties.getValidation().getPageSize();
        // This lookup runs before the switch, so a missing report throws NotFoundException even
        // when the type is also unrecognised.
        XbrlReport xbrlReport = xbrlReportCrudService.find(xbrlReportId);

        // A null type makes the switch throw NullPointerException rather than reach the default
        // branch.
        switch (type) {
            case EXISTENCE:
                return xbrlReportValidationEventRepository.findAllByXbrlReportAndType(xbrlReport, EXISTENCE_ASSERTION, PageRequest.of(pageName, pageSize));
            case STOP_CONTROL:
                return xbrlReportValidationEventRepository.findAllByXbrlReportAndTypeAndSeverity(xbrlReport, VALUE_ASSERTION, ERROR, PageRequest.of(pageName, pageSize));
            case WARNINGS:
                return xbrlReportValidationEventRepository.findAllByXbrlReportAndTypeAndSeverity(xbrlReport, VALUE_ASSERTION, WARNING, PageRequest.of(pageName, pageSize));
            default:
                log.warn("Запрос списка сообщений валидации. Не удалось распознать запрашиваемый тип. Значение - {}", type);
                throw new NotFoundException();
        }
    }
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlReportValidationEvent> findAll(Long xbrlReportId, String type) throws NotFoundException {
        // Uses the same tab mapping as getPage but returns every matching event without paging.
        XbrlReport xbrlReport = xbrlReportCrudService.find(xbrlReportId);
        switch (type) {
            case EXISTENCE:
                return xbrlReportValidationEventRepository.findAllByXbrlReportAndType(xbrlReport, EXISTENCE_ASSERTION);
            case STOP_CONTROL:
                return xbrlReportValidationEventRepository.findAllByXbrlReportAndTypeAndSeverity(xbrlReport, VALUE_ASSERTION, ERROR);
            case WARNINGS:
                return xbrlReportValidationEventRepository.findAllByXbrlReportAndTypeAndSeverity(xbrlReport, VALUE_ASSERTION, WARNING);
            default:
                log.warn("Запрос списка сообщений валидации. Не удалось распознать запрашиваемый тип. Значение - {}", type);
                throw new NotFoundException();
        }
    }

    @Override
    @Transactional(value = "cacheTransactionManager")
    public XbrlReportValidationEvent create(XbrlReportValidationEvent xbrlReportValidationEvent) {
        return xbrlReportValidationEventRepository.save(xbrlReportValidationEvent);
    }

    @Override
    @Transactional(value = "cacheTransactionManager")
    public void deleteAll() {
        xbrlReportValidationEventRepository.deleteAll();
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportValidationEventsToXlsx(Long xbrlReportId, String xlsxFileName) throws NotFoundException {
        // A single mapper is reused for every event across all three tabs.
        ObjectMapper objectMapper = new ObjectMapper();
        List<XbrlReportValidationEvent> eventList;
        List<ValidationEvent> validationEvents;
        String[] tabs = {
                EXISTENCE,
                STOP_CONTROL,
                WARNINGS};
        // try-with-resources closes the workbook. An IOException from that close is only logged by
        // the outer catch; the UncheckedIOException thrown while writing is not an IOException, so
        // it propagates past that catch.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (String tabName : tabs) {
                // Each call repeats the report lookup, so a missing report throws
                // NotFoundException on the first tab, before any file is opened.
                eventList = findAll(xbrlReportId, tabName);
                validationEvents = eventList.stream().map(xbrlReportValidationEvent -> {
                    String json = xbrlReportValidationEvent.getJson();
                    try {
                        return objectMapper.readValue(json, ValidationEvent.class);
                    } catch (IOException e) {
                        // Unreadable JSON is logged and mapped to null, so the list still has one
                        // entry per stored event, with null where parsing failed.
                        log.warn(ExceptionUtils.getStackTrace(e));
                    }
                    return null;
                }).collect(Collectors.toList());
                //писатель заполняет лист вкладки в книге
                new ValidationLogXlsxWriter(workbook, tabName, validationEvents);
            }
            // An existing file at this path is overwritten. Write errors are logged and
            // rethrown as UncheckedIOException, so the method does not return normally when no
            // file was written.
            try (FileOutputStream out = new FileOutputStream(xlsxFileName)) {
                workbook.write(out);
            } catch (FileNotFoundException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                throw new UncheckedIOException(e);
            } catch (IOException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                throw new UncheckedIOException(e);
            }
        }
        catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }
    /**
     * Returns the display title for one of the three tab keys, or null for any other key,
     * including keys that getPage and findAll would reject.
     */
    public static String getTabLabel(String tabName) {
        switch (tabName) {
            case EXISTENCE:
                return EXISTENCE_LABEL;
            case STOP_CONTROL:
                return STOP_CONTROL_LABEL;
            case WARNINGS:
                return WARNINGS_LABEL;
            default:
                return null;
        }
    }
}
