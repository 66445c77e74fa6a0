/*
 * Stores, reads, deletes and exports the event log of XBRL reports through EventLogRepository.
 * Reads first check that the report exists through XbrlReportService, then fill each event with
 * concept and dimension labels from PresentationDefinitionService. Paged reads and the export also
 * build aspect data and look up table and presentation-definition roles through XbrlRoleService.
 * The writers run in their own transaction on the cache transaction manager, so each event commits
 * apart from the caller's transaction.
 */
package ru.ixravik.xbrl.core.service.log;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.repository.EventLogRepository;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.XbrlRoleService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.event_log.EventLogXlsxWriter;

@Service
public class EventLogServiceImpl implements EventLogService {

    private static final Logger log = LoggerFactory.getLogger(EventLogServiceImpl.class);

    @Autowired
    private EventLogRepository eventLogRepository;

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    /**
     * Injected through the setter below; it supplies the log page size that getPage reads.
     */
    private PpedProperties ppedProperties;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties){
        this.ppedProperties = ppedProperties;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public Page<EventLog> getPage(Long xbrlReportId, EventLog.EventLogType eventLogType, Integer pageNumber) throws NotFoundException {

        // The limit is read on every call, so a changed value applies to the next request, and
        // PageRequest.of rejects a size below one.
        Integer pageSize = ppedProperties.getLimits().getLogPageSize();

        //проверка существования отчета
        xbrlReportService.find(xbrlReportId);

        // The find call above only checks the report, and its result is discarded. Pages are
        // zero-based, so pageNumber 0 with a page size of 50 returns events 1 to 50 of this report
        // and type, while a negative number is rejected by PageRequest.of.
        Page<EventLog> eventsPage = eventLogRepository.findAllByXbrlReportIdAndEventLogType(xbrlReportId, eventLogType, PageRequest.of(pageNumber, pageSize));
        // Aspect data must be built first, because both role lookups read getAspectDataList.
        // Labels are filled last.
        eventsPage.getContent().forEach(eventLog -> {
            eventLog.buildAspectData();

            // Table roles and presentation-definition roles come from two separate role maps,
            // matched against the same aspect data.
            Set<String> tableRoles = xbrlRoleService.getTlbRoleMap().findRoles(eventLog.getAspectDataList());
            eventLog.setTableRoles(tableRoles);

            Set<String> pdRoles = xbrlRoleService.getPdRoleMap().findRoles(eventLog.getAspectDataList());
            eventLog.setPresentationDefinitionRoles(pdRoles);

            fillLabels(eventLog);
        });

        return eventsPage;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<EventLog> findAll(Long xbrlReportId, EventLog.EventLogType eventLogType) throws NotFoundException {
        //проверка существования отчета
        xbrlReportService.find(xbrlReportId);

        // Unlike getPage, this builds no aspect data or roles and only fills labels.
        // exportEventsToXlsx adds the roles itself.
        List<EventLog> events =  eventLogRepository.findAllByXbrlReportIdAndEventLogType(xbrlReportId, eventLogType);
        events.forEach(eventLog -> fillLabels(eventLog));
        return events;
    }

    /**
     * Only non-blank fields get a label, so a null or blank concept or dimensions string leaves
     * the matching label unset. The dimensions string is parsed by
     * XbrlContextDimension.dimensionsFromString and then joined into one label.
     */
    private void fillLabels(EventLog eventLog){

        if ( StringUtils.isNotBlank(eventLog.getConcept()) ){
            String conceptLabel = presentationDefinitionService.getConceptLabels().get(eventLog.getConcept());
            eventLog.setConceptLabel(conceptLabel);
        }

        if ( StringUtils.isNotBlank(eventLog.getDimensions()) ){
            List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.dimensionsFromString(eventLog.getDimensions());
            String dimensionsLabel = presentationDefinitionService.buildDimensionsLabel(xbrlContextDimensions);
            eventLog.setDimensionsLabel(dimensionsLabel);
        }


    }

    @Override
    @Transactional("cacheTransactionManager")
    public EventLog create(EventLog eventLog) {
        return eventLogRepository.save(eventLog);
    }

    @Override
    public void clearAll() {
        // Deletes events of every type for every report.
        eventLogRepository.deleteAll();
    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void clearXml() {
        // Each clear method deletes one event type across all reports in a new transaction, which
        // commits before the caller goes on.
        eventLogRepository.deleteAllByEventLogType(EventLog.EventLogType.IMPORT_XML);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void clearCsv() {
        eventLogRepository.deleteAllByEventLogType(EventLog.EventLogType.IMPORT_CSV);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void clearXlsx() {
        eventLogRepository.deleteAllByEventLogType(EventLog.EventLogType.IMPORT_XLSX);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void clearXlsxCompare() {
        // Removes the events stored with type COMPARE_XBRL.
        eventLogRepository.deleteAllByEventLogType(EventLog.EventLogType.COMPARE_XBRL);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportEventsToXlsx(Long xbrlReportId, EventLog.EventLogType eventLogType, String xlsxFileName) throws NotFoundException {
        // findAll checks the report and fills labels. The loop below then adds aspect data and
        // roles the same way getPage does.
        List<EventLog> eventList = findAll(xbrlReportId, eventLogType);

        // Report roles for the sheet come from the package returned by findLastPackage, not from
        // xbrlReportId.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        List<XbrlReportRole> roles = xbrlPackage.getXbrlReport().getXbrlReportRoles();

        List<PresentationDefinitionRole> pRoles = presentationDefinitionService.getPresentationDefinitionRoles();

        for (EventLog eventLog : eventList){
            eventLog.buildAspectData();

            Set<String> tableRoles = xbrlRoleService.getTlbRoleMap().findRoles(eventLog.getAspectDataList());
            eventLog.setTableRoles(tableRoles);

            Set<String> pdRoles = xbrlRoleService.getPdRoleMap().findRoles(eventLog.getAspectDataList());
            eventLog.setPresentationDefinitionRoles(pdRoles);

        }

        // the writer produces the file in its constructor
        new EventLogXlsxWriter(xlsxFileName, eventLogType, eventList, roles, pRoles);

    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public EventLog createInNewTransaction(EventLog eventLog) {
        // Performs the same save as create, but REQUIRES_NEW commits this event by itself even
        // when the caller's transaction rolls back.
        return eventLogRepository.save(eventLog);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void createEventLogMessageInNewTransaction(String message, EventLog.EventLogType eventLogType, XbrlReport xbrlReport) {
        // The event is logged at warn level before saving, so it shows in the application log even
        // if the save fails.
        log.warn("Log event: {} {}", eventLogType, message);
        EventLog eventLog = new EventLog();
        eventLog.setEventLogType(eventLogType);
        eventLog.setMessage(message);
        eventLog.setXbrlReportId(xbrlReport.getId());
        // create is called on this instance and not through the Spring proxy, so its own
        // annotation is not applied and the save joins this method's new transaction.
        create(eventLog);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void createCsvEventLogMessageInNewTransaction(String message, String valueContextUnit, String rowNumbers, XbrlReport xbrlReport) {
        // CSV events always use IMPORT_CSV. The value-context-unit text goes into the concept
        // field and the row numbers into the address field, so fillLabels later looks that text up
        // as a concept label.
        EventLog.EventLogType eventLogType = EventLog.EventLogType.IMPORT_CSV;
        log.warn("Log event: {} {}", eventLogType, message);
        EventLog eventLog = new EventLog();
        eventLog.setEventLogType(eventLogType);
        eventLog.setMessage(message);
        eventLog.setXbrlReportId(xbrlReport.getId());
        eventLog.setConcept(valueContextUnit);
        eventLog.setAddress(rowNumbers);
        create(eventLog);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    public void createEventLogMessageInNewTransaction(String message, EventLog.EventLogType eventLogType, XbrlReport xbrlReport, String concept, String dimensions, String period) {
        log.warn("Log event: {} {}", eventLogType, message);
        EventLog eventLog = new EventLog();
        eventLog.setEventLogType(eventLogType);
        eventLog.setMessage(message);
        eventLog.setXbrlReportId(xbrlReport.getId());
        // Concept and dimensions are kept for the label lookup in fillLabels, so dimensions must
        // be in the form that XbrlContextDimension.dimensionsFromString parses.
        eventLog.setConcept(concept);
        eventLog.setDimensions(dimensions);
        create(eventLog);
    }
}
