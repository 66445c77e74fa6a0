package ru.ixravik.xbrl.converter.service.import_export;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.arelle.ArelleService;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.service.TaxonomyService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;

/**
 * Import service implementation. Among its tasks: saving footnotes
 * against their facts, reporting content statistics, clearing and refreshing
 * the stored XBRL content, converting IXBRL files to XML, and cancelling an import.
 */
@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {
    private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;
    @Autowired
    private XbrlUnitCrudService xbrlUnitCrudService;
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;
    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private XbrlPackageService xbrlPackageService;
    @Autowired
    private ExportXbrlService exportXbrlService;
    @Autowired
    private GaugeService gaugeService;
    @Autowired
    private NotificationEventService notificationEventService;
    @Autowired
    private EventLogService eventLogService;
    @Autowired
    private XbrlFootnoteCrudService xbrlFootnoteCrudService;
    @Autowired
    private ArelleService arelleService;
    @Autowired
    private TaxonomyService taxonomyService;

    /**
     * Saves one footnote and links it to exactly one fact of the report. Every failure is written
     * to the event log with the given type and the footnote is dropped, so the import continues.
     */
    private void saveFootnote (XbrlFootnote xbrlFootnote, XbrlReport xbrlReport, EventLog.EventLogType eventLogType) {
        if(xbrlFootnote == null || xbrlReport == null) {
            log.info("Saving empty footnote! Check data!");
            eventLogService.createEventLogMessageInNewTransaction(
                    "Пустой комментарий (id факта null)",
                    eventLogType, xbrlReport);
            return;
        }

        // The id always gets a letter prefix, so it never starts with a digit even though a UUID
        // may.
        xbrlFootnote.setId("a" + UUID.randomUUID().toString());

        xbrlFootnote.setContent(StringUtils.trim(xbrlFootnote.getContent()));
        xbrlFootnote.setXbrlReportId(xbrlReport.getId());

        String footnoteFactId = xbrlFootnote.getFootnoteFactId();

        if(StringUtils.isBlank(footnoteFactId)){
            eventLogService.createEventLogMessageInNewTransaction(
                    "Комментарий не имеет связи с фактом (внутренняя ошибка)",
                    eventLogType, xbrlReport);
            log.error("Сохранение комментариев при импорте. Комментарий не имеет footnoteFactId");
            return;
        }

        String existingFootnoteFactId = null;

        // A non-blank entry here replaces the fact id the footnote arrived with, and the footnote
        // is rebound to that fact.
        existingFootnoteFactId = footnoteFactIdNewExistingMap.get(footnoteFactId);

        if(!StringUtils.isBlank(existingFootnoteFactId)){
            footnoteFactId = existingFootnoteFactId;
            xbrlFootnote.setFootnoteFactId(footnoteFactId);
        }


        // The footnote is saved only if this lookup returns exactly one fact. Zero facts or
        // several facts is reported and the footnote is skipped.
        List<XbrlValue> xbrlValueList = xbrlValueCrudService.findAllByIdForFootnote(footnoteFactId);
        if (CollectionUtils.isEmpty(xbrlValueList)){
            eventLogService.createEventLogMessageInNewTransaction(String.format("Не найден факт для комментария %s (id факта %s)",
                    xbrlFootnote.getContent(), footnoteFactId), eventLogType, xbrlReport);
            return;
        }

        if (xbrlValueList.size() > 1) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Существует несколько фактов для комментария %s (id факта %s)",
                    xbrlFootnote.getContent(), footnoteFactId), eventLogType, xbrlReport);
            // An ambiguous link is not resolved. Each candidate is logged with its label, context
            // and report so the duplicate fields can be traced.
            log.warn("Существует несколько фактов, имеющих одинаковый набор полей для связи с комментариями");
            for (XbrlValue currentXbrlValue : xbrlValueList){
                XbrlValueId xbrlValueId = currentXbrlValue.getXbrlValueId();
                log.warn("Факт label - {}, contextId - {}, reportId - {}",
                        xbrlValueId.getElementLabel(), xbrlValueId.getXbrlContextId(), xbrlValueId.getXbrlReportId());
            }
            return;
        }

        XbrlValue xbrlValue = xbrlValueList.iterator().next();

        // A null entry in the list is skipped only when a footnote with the same content is
        // already stored.
        if(xbrlValue == null && xbrlFootnoteCrudService.isFootnoteContentExists(xbrlFootnote.getContent())){
            return;
        }

        // A fact without an id gets a fresh one. The same value is set on the footnote and saved
        // on the fact, so both sides of the link match.
        if(xbrlValue != null && StringUtils.isBlank(xbrlValue.getId())){
            String footnoteId = "a" + UUID.randomUUID().toString();
            xbrlFootnote.setFootnoteFactId(footnoteId);
            xbrlValue.setId(footnoteId);
            xbrlValueCrudService.update(xbrlValue);
        }else if(xbrlValue != null && !StringUtils.isBlank(xbrlValue.getId())
                && xbrlFootnoteCrudService.isFootnoteFactLinkExists(xbrlFootnote.getContent(), footnoteFactId)){
            return;
        }

        xbrlFootnoteCrudService.fillFootnoteByXbrlValue(xbrlFootnote, xbrlValue);
        xbrlFootnoteCrudService.create(xbrlFootnote);
    }

    @Override
    public void logStat() {
        // These counts are taken over all stored content, not over a single report.
        Long contextsCount = xbrlContextCrudService.count();
        Long valuesCount = xbrlValueCrudService.count();
        Long unitsCount = xbrlUnitCrudService.count();
        log.info(String.format("XbrlReport contents stat: C %d, V %d, U %d", contextsCount, valuesCount, unitsCount));
    }

    @Override
    public void clearXbrlContent(XbrlReport xbrlReport) {
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Очистка внутреннего представления"));
        // Values are deleted first because their ids carry a context id. Contexts and units are
        // deleted after them.
        xbrlValueCrudService.deleteAllByXbrlReport(xbrlReport);
        xbrlContextCrudService.deleteAllByXbrlReport(xbrlReport);
        xbrlUnitCrudService.deleteAllByXbrlReport(xbrlReport);
    }

    @Override
    public void refreshInternalXbrlXml(XbrlReport xbrlReport) throws NotFoundException, XbrlExportException, RefreshInternalXbrlException {
        log.info("Refreshing XBRL file in internal store");
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Обновление XBRL файла во внутреннем хранилище"));

        String xbrlFullPath = xbrlReport.getFilePath();
        // The export writes over the report's own file path, so overwriting must be allowed here.
        boolean allowOverwriteFile = true;
        try {
            exportXbrlService.exportXbrlXml(xbrlReport.getId(), xbrlFullPath, Boolean.TRUE, allowOverwriteFile);
        } catch (FileAlreadyExistsException e) {
            // Both file errors become a RefreshInternalXbrlException that carries no cause, so the
            // stack trace is logged here to keep it.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RefreshInternalXbrlException();
        } catch (WriteFileException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RefreshInternalXbrlException();
        }
    }

    @Override
    public String convertIxbrlToXml(String localPath) throws CommandExecutionException, CancelledException, NotFoundException {
        Date start = new Date();
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Преобразование IXBRL файла"));

        // The taxonomy of the most recent package is used, whatever file is being converted.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        Taxonomy taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());
        String[] packages = {taxonomy.getFilePath()};
        String resultFileName = arelleService.convertIxbrlToXml(localPath, packages);

        // Elapsed time in milliseconds. For example, a start at 1000 and an end at 1350 gives 350.
        Long duration = new Date().getTime() - start.getTime();
        gaugeService.submit("saveContextDuration", duration);
        log.info("Convert IXBRL To XML completed in {} msec", duration);

        return resultFileName;
    }

    private void cancelImport() {
        log.info("Import xlsx cancelled by user");
        // Resets the cancel flag before the exception unwinds, so the next action does not see a
        // stale cancellation.
        xbrlReportService.setLastActionCanceled(false);
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());
        // Always throws. The caller's import stops here.
        throw new ActionCancelledException();
    }

    private Map<String, String> footnoteFactIdNewExistingMap = new HashMap<>();

}
