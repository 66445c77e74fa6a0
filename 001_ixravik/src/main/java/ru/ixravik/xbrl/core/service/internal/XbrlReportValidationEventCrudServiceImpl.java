/*
 * Serves the validation events stored for an XBRL report, grouped by tab: existence checks,
 * stop-controls (value assertions with ERROR severity) and warnings (value assertions with WARNING
 * severity). The paged path resolves the report, picks a repository query from the tab name,
 * parses each event's JSON to look up its role title, and then passes the page to the registry
 * service. The list path uses the same tab mapping without paging. It feeds the xlsx export, which
 * gives every tab's events to ValidationLogXlsxWriter on one shared workbook and saves that
 * workbook to a file.
 */
package ru.ixravik.xbrl.core.service.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.ReportReestrService;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.core.repository.XbrlReportValidationEventRepository;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.validation_log.ValidationLogXlsxWriter;

@Service
public class XbrlReportValidationEventCrudServiceImpl implements XbrlReportValidationEventCrudService {
    private static final Logger log = LoggerFactory.getLogger(XbrlReportValidationEventCrudServiceImpl.class);

    /**
     * Tab names matched by the switch statements here; each *_LABEL string is what getTabLabel
     * returns for the tab before it.
     */
    private static final String EXISTENCE = "existence";
    public static final String EXISTENCE_LABEL = "Проверка заполнения обязательных показателей";
    public static final String STOP_CONTROL = "stop-control";
    public static final String STOP_CONTROL_LABEL = "Стоп-контроли";
    public static final String WARNINGS = "warnings";
    public static final String WARNINGS_LABEL = "Предупреждения";
    /**
     * Only the paged query accepts this tab; findAll and getTabLabel have no case for it.
     */
    public static final String ALL_ERRORS = "allErrors";


    /**
     * Stored event type values used as repository filters; tab names are mapped onto these and
     * never passed to queries directly.
     */
    private final String EXISTENCE_ASSERTION = "existenceAssertion";
    private final String VALUE_ASSERTION = "valueAssertion";

    /**
     * Severity values that split value assertions into stop-controls (ERROR) and warnings
     * (WARNING).
     */
    private final String ERROR = "ERROR";
    private final String WARNING = "WARNING";

    private final XbrlReportValidationEventRepository xbrlReportValidationEventRepository;
    private final XbrlReportRoleRepository xbrlReportRoleRepository;

    private final XbrlReportCrudService xbrlReportCrudService;

    private final ReportReestrService reportReestrService;

    private final PpedProperties ppedProperties;



    /**
     * pageNum is the page index passed to PageRequest.of, and the page size comes from
     * properties. An unknown type is logged and ends in the same NotFoundException as a missing
     * report.
     */
    private Page<XbrlReportValidationEvent> getPage(Long xbrlReportId, Integer pageNum, String type) throws NotFoundException {
        // The page size is read from properties on every call, so a changed limit applies to the
        // next request.
        Integer pageSize = ppedProperties.getLimits().getValidation().getPageSize();
        // The report is resolved before the type is checked, so a missing report fails first even
        // when the type is also unknown.
        XbrlReport xbrlReport = xbrlReportCrudService.find(xbrlReportId);
        Page<XbrlReportValidationEvent> xbrlReportValidationEventPage;

        // A null type makes the string switch throw NullPointerException, not NotFoundException.
        switch (type) {
            case EXISTENCE:
                xbrlReportValidationEventPage = xbrlReportValidationEventRepository.findAllByXbrlReportAndType(xbrlReport, EXISTENCE_ASSERTION, PageRequest.of(pageNum, pageSize));
                break;

            case STOP_CONTROL:
                xbrlReportValidationEventPage = xbrlReportValidationEventRepository.findAllByXbrlReportAndTypeAndSeverity(xbrlReport, VALUE_ASSERTION, ERROR, PageRequest.of(pageNum, pageSize));
                break;

            case WARNINGS:
                xbrlReportValidationEventPage = xbrlReportValidationEventRepository.findAllByXbrlReportAndTypeAndSeverity(xbrlReport, VALUE_ASSERTION, WARNING, PageRequest.of(pageNum, pageSize));
                break;

            case ALL_ERRORS:
                xbrlReportValidationEventPage = xbrlReportValidationEventRepository.findAllByXbrlReport(xbrlReport, PageRequest.of(pageNum, pageSize));
                break;

            default:
                log.warn("Запрос списка сообщений валидации. Не удалось распознать запрашиваемый тип. Значение - {}", type);
                throw new NotFoundException();
        }

        ObjectMapper objectMapper = new ObjectMapper();
        // Iterating the page walks its content, so the role titles set below end up on the same
        // objects the method returns.
        for (XbrlReportValidationEvent xbrlReportValidationEvent : xbrlReportValidationEventPage) {
            ValidationEvent validationEvent = null;
            try {
                // Parse failures are printed and not rethrown.
                validationEvent = objectMapper.readValue(xbrlReportValidationEvent.getJson(), ValidationEvent.class);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            // a calculation inconsistency has no role: its event gets no role title
            XbrlReportRole role = xbrlReportRoleRepository.findBySystemId(validationEvent.getRoleSystemId());
            String roleRus = role == null ? null : role.getTitle();
            xbrlReportValidationEvent.setXbrlRoleNameRus(roleRus);
        }


        return xbrlReportValidationEventPage;
    }

    /**
     * Arguments come in a different order from the private overload (tab name before page number).
     * This overload uses the default transaction manager, not cacheTransactionManager.
     */
    @Transactional
    @Override
    public Page<XbrlReportValidationEvent> getPage(Long xbrlReportId, String tabName, Integer pageNum) throws NotFoundException {
        var xbrlReportValidationEventPage = this.getPage(xbrlReportId, pageNum, tabName);
        // The registry service receives the page content only after role titles are filled in,
        // together with the report id.
        reportReestrService.processValidationPage(xbrlReportValidationEventPage.getContent(), xbrlReportId);
        return xbrlReportValidationEventPage;
    }

    /**
     * Read-only transaction on cacheTransactionManager; it returns the whole unpaged list for a
     * tab.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public List<XbrlReportValidationEvent> findAll(Long xbrlReportId, String type) throws NotFoundException {

        XbrlReport xbrlReport = xbrlReportCrudService.find(xbrlReportId);

        // Only the three tab names used by the export are accepted here; "allErrors" ends in
        // NotFoundException.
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

    @Transactional("cacheTransactionManager")
    @Override
    public XbrlReportValidationEvent create(XbrlReportValidationEvent xbrlReportValidationEvent) {
        return xbrlReportValidationEventRepository.save(xbrlReportValidationEvent);
    }

    @Transactional("cacheTransactionManager")
    @Override
    public void deleteAll() {
        // Removes every stored validation event, for all reports, not only for one report.
        xbrlReportValidationEventRepository.deleteAll();
    }

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public void exportValidationEventsToXlsx(Long xbrlReportId, String xlsxFileName) throws NotFoundException {

        ObjectMapper objectMapper = new ObjectMapper();

        // The order of this array is the order in which the tabs are handed to the writer.
        String[] tabs = new String[]{EXISTENCE, STOP_CONTROL, WARNINGS};

        XSSFWorkbook workbook = new XSSFWorkbook();
        for (String tabName : tabs) { //существование, Стоп-контроли, предупреждения
            // Called directly on this instance, so the call does not pass through the Spring proxy
            // and runs inside the export's own read-only transaction.
            List<XbrlReportValidationEvent> eventList = this.findAll(xbrlReportId, tabName);
            // Unparseable JSON is logged and mapped to null, so the list keeps one element per
            // stored event.
            List<ValidationEvent> validationEvents = eventList.stream().map(xbrlReportValidationEvent -> {
                String json = xbrlReportValidationEvent.getJson();
                try {
                    return objectMapper.readValue(json, ValidationEvent.class);
                } catch (IOException e) {
                    log.warn(ExceptionUtils.getStackTrace(e));
                    return null;
                }
            }).collect(Collectors.toList());

            // The writer object is not kept; only what its constructor does to the shared workbook
            // reaches the file.
            new ValidationLogXlsxWriter(workbook, tabName, validationEvents);
        }

        // Write errors are logged and rethrown unchecked, so the caller learns that the file is
        // missing.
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

    /**
     * Maps a tab name to its display label. For example, "stop-control" gives STOP_CONTROL_LABEL,
     * while "allErrors" or any unknown name gives null.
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

    public XbrlReportValidationEventCrudServiceImpl(final XbrlReportValidationEventRepository xbrlReportValidationEventRepository,
                                                    final XbrlReportRoleRepository xbrlReportRoleRepository,
                                                    final XbrlReportCrudService xbrlReportCrudService,
                                                    final ReportReestrService reportReestrService,
                                                    final PpedProperties ppedProperties) {
        this.xbrlReportValidationEventRepository = xbrlReportValidationEventRepository;
        this.xbrlReportRoleRepository = xbrlReportRoleRepository;
        this.xbrlReportCrudService = xbrlReportCrudService;
        this.reportReestrService = reportReestrService;
        this.ppedProperties = ppedProperties;
    }
}
