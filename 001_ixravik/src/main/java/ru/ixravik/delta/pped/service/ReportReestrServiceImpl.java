/*
 * Keeps a local registry of report packages in step with a remote Delta registry. An event comes
 * in as a report id, a package or a list of validation results. It updates the newest registry
 * entry for the package file name, or creates one, computes the entry's state and saves it. A DTO
 * is then pushed through DeltaConnection, and when that push fails the DTO waits in a local cache
 * repository. The next successful push, or a direct call to fetchAllRecordsToDelta, retries every
 * cached DTO, matching it back to its entry by file name only.
 */
package ru.ixravik.delta.pped.service;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.controller.DeltaConnection;
import ru.ixravik.delta.pped.model.dto.DtoDeltaReestr;
import ru.ixravik.delta.pped.repository.DtoDeltaReestrRepository;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model_main.ReportEvent;
import ru.ixravik.xbrl.core.model_main.ReportReestrEntry;
import ru.ixravik.xbrl.core.repository.XbrlReportRepository;
import ru.ixravik.xbrl.core.repository_main.ReportReestrRepository;

@Service(value = "ReportReestrServiceImpl")
public class ReportReestrServiceImpl implements ReportReestrService {
    private static final Logger log = LoggerFactory.getLogger(ReportReestrServiceImpl.class);

    private final ApplicationProperties applicationProperties;
    private final PpedProperties ppedProperties;
    /**
     * Registry entries, looked up by package file name with the most recently changed first.
     */
    private final ReportReestrRepository reportReestrRepository;
    /**
     * Every call to this client is wrapped, so a remote failure turns into the cache fallback
     * instead of an exception.
     */
    private final DeltaConnection deltaConnection;
    private final XbrlReportRepository xbrlReportRepository;
    /**
     * DTOs still waiting to reach Delta; fetchCurrentRecordToDelta deletes any cached DTO for the
     * same file name before queueing a new one.
     */
    private final DtoDeltaReestrRepository dtoDeltaReestrRepository;

    @Override
    public void registerEvent(ReportEvent eventType, Long xbrlReportId) {
        // A null id, or an id with no stored report, ends the call without registering anything.
        XbrlReport xbrlReport = getXbrlReport(xbrlReportId);
        if (xbrlReport == null) {
            return;
        }

        registerEvent(eventType, xbrlReport.getXbrlPackage());
    }

    @Override
    public void registerEvent(ReportEvent eventType, XbrlPackage xbrlPackage) {
        if (xbrlPackage == null || xbrlPackage.getName() == null || xbrlPackage.getName().isEmpty()) {
            return;
        }

        // The key is the last path component of the package name plus the configured extension,
        // the same form createFromXbrlPackage stores, so a new entry is built only when none
        // matches.
        List<ReportReestrEntry> existingEntries = reportReestrRepository.findByPackageFileNameOrderByLastChangesDesc(getPackageFullName(xbrlPackage));
        ReportReestrEntry reportReestrEntry =
                existingEntries.size() == 0
                        ? createFromXbrlPackage(xbrlPackage)
                        : existingEntries.get(0);

        // не сохраняем статус открытие, если был валидный пакет
        if (eventType == ReportEvent.OPEN
                && reportReestrEntry.getLastState() != null
                && reportReestrEntry.getLastState() == ReportEvent.VALIDATION_SUCCESS.getDefaultEventID()) {
            // Without this return, calculateDeltaState would replace the validated state with 2.
            return;
        }

        reportReestrEntry.setLastChanges(new java.util.Date());
        reportReestrEntry.setLastState(calculateDeltaState(eventType, reportReestrEntry.getLastState()));
        reportReestrEntry.setMetadataVersion(xbrlPackage.getTaxonomyVersion());
        reportReestrEntry.setTaxonomyDescriptionVersion(xbrlPackage.getTaxonomyDescriptionVersion());
        reportReestrEntry.setEntryPointVersion(xbrlPackage.getEntryPointVersion());
        reportReestrEntry.setPackInfo(xbrlPackage.getPackInfo());
        // Clearing the sync stamp marks the entry as not yet in Delta; fetchDtoToDelta sets it
        // again only after Delta accepts the record.
        reportReestrEntry.setReportClosedDate(null);
        reportReestrEntry.setDeltaSync(null);
        reportReestrEntry.setUserDefinedId(xbrlPackage.getUserDefinedId());
        reportReestrEntry.setReportDate(xbrlPackage.getContextPeriod().getStartDate());

        // A failed save is logged and rethrown, so nothing is sent to Delta for an entry that was
        // not stored.
        saveReportReestrEntry(reportReestrEntry);

        fetchCurrentRecordToDelta(reportReestrEntry, xbrlPackage);
    }

    private String getPackageFullName(XbrlPackage xbrlPackage) {
        return Paths.get(xbrlPackage.getName()).getFileName().toString()
                + ppedProperties.getPackageExtension();
    }

    /**
     * SAVE and OPEN give 1 while the entry has no state and 2 once it has any state; other events
     * use their default id. For example, the first SAVE on a new package gives 1 and a later OPEN
     * gives 2.
     */
    private Integer calculateDeltaState(ReportEvent eventType, Integer lastState) {
        switch (eventType) {
            case SAVE:
            case OPEN:
                return lastState == null ? 1 : 2;
            default:
                return eventType.getDefaultEventID();
        }
    }

    private void fetchCurrentRecordToDelta(ReportReestrEntry reportReestrEntry, XbrlPackage xbrlPackage) {
        if (dtoDeltaReestrRepository.existsByFileName(reportReestrEntry.getPackageFileName())) {
            dtoDeltaReestrRepository.deleteByFileNameEqualsAllIgnoreCase(reportReestrEntry.getPackageFileName());
        }

        Integer existingEntryDeltaId = reportReestrEntry.getDeltaReestrId();
        DtoDeltaReestr dtoDeltaReestr;
        if (existingEntryDeltaId != null) {
            // With a known remote id the current remote record is updated; if fetching it fails, a
            // fresh DTO keeps that id, so the push still updates the record instead of creating
            // another one.
            try {
                dtoDeltaReestr = deltaConnection.getReestrEntry(existingEntryDeltaId);
            } catch (Exception ignored) {
                dtoDeltaReestr = createDtoFromXbrlReport(xbrlPackage);
                dtoDeltaReestr.setId(existingEntryDeltaId);
            }
        } else {
            dtoDeltaReestr = createDtoFromXbrlReport(xbrlPackage);
        }

        dtoDeltaReestr.setDateModif(LocalDateTime.now());
        dtoDeltaReestr.setPluginVersion(
                applicationProperties.getVersion()
        );
        dtoDeltaReestr.setStatusReport(reportReestrEntry.getLastState());

        // A successful push shows that Delta is reachable, so all queued DTOs are retried at once;
        // a failed push queues this DTO.
        if (fetchDtoToDelta(reportReestrEntry, dtoDeltaReestr)) {
            fetchAllRecordsToDelta();
        } else {
            dtoDeltaReestrRepository.save(dtoDeltaReestr);
        }
    }

    /**
     * Returns true only when Delta accepted the record; the entry then gets its sync time and,
     * when it was created remotely, its new remote id, and is saved. On failure the entry is left
     * unchanged.
     */
    private boolean fetchDtoToDelta(ReportReestrEntry reportReestrEntry, DtoDeltaReestr dtoDeltaReestr) {
        try {
            if (dtoDeltaReestr.getId() != null) {
                deltaConnection.updateReestrEntry(dtoDeltaReestr);
            } else {
                Integer newId = deltaConnection.newReestrEntry(dtoDeltaReestr);
                reportReestrEntry.setDeltaReestrId(newId);
            }
        } catch (Exception ignored) {
            return false;
        }

        reportReestrEntry.setDeltaSync(new java.util.Date());
        saveReportReestrEntry(reportReestrEntry);
        return true;
    }

    @Override
    public void fetchAllRecordsToDelta() {
        List<DtoDeltaReestr> dtoDeltaReestrList = dtoDeltaReestrRepository.findAll();

        for (DtoDeltaReestr dtoDeltaReestr : dtoDeltaReestrList) {
            // Zero or several entries for the file name leave the DTO unusable, so it is dropped
            // instead of retried.
            List<ReportReestrEntry> reportReestrEntries = reportReestrRepository.findByPackageFileNameOrderByLastChangesDesc(dtoDeltaReestr.getFileName());
            if (reportReestrEntries.size() != 1) {
                log.error("В кэше содержались некорректные записи по файлу " + dtoDeltaReestr.getFileName() + ". Записи удалены");
                dtoDeltaReestrRepository.delete(dtoDeltaReestr);
                continue;
            }

            // A DTO that fails again stays cached for the next run.
            if (fetchDtoToDelta(reportReestrEntries.get(0), dtoDeltaReestr)) {
                dtoDeltaReestrRepository.delete(dtoDeltaReestr);
            }
        }
    }

    @Override
    public void processValidationPage(List<XbrlReportValidationEvent> xbrlReportValidationEventList, Long xbrlReportId) {
        // An empty list counts as success; the first event whose severity is exactly "ERROR"
        // selects VALIDATION_ERRORS and stops the scan.
        boolean validation = true;

        for (XbrlReportValidationEvent xbrlReportValidationEvent : xbrlReportValidationEventList) {
            if (xbrlReportValidationEvent.getSeverity().equals("ERROR")) {
                validation = false;
                break;
            }
        }
        if (validation) {
            this.registerEvent(ReportEvent.VALIDATION_SUCCESS, xbrlReportId);
        } else {
            this.registerEvent(ReportEvent.VALIDATION_ERRORS, xbrlReportId);
        }
    }

    private void saveReportReestrEntry(ReportReestrEntry reportReestrEntry) {
        try {
            reportReestrRepository.save(reportReestrEntry);
        } catch (Exception e) {
            log.error("Не удалось сохранить запись реестра " + reportReestrEntry.getPackageFileName(), e);
            throw e;
        }
    }

    /**
     * Dates come from java.util.Date in the system default time zone; the form code comes from the
     * report period type text and the report name from the user-defined id.
     */
    private DtoDeltaReestr createDtoFromXbrlReport(XbrlPackage xbrlPackage) {
        DtoDeltaReestr dtoDeltaReestr = new DtoDeltaReestr();
        dtoDeltaReestr.setFileDir(xbrlPackage.getPathForPackage());
        dtoDeltaReestr.setFileName(getPackageFullName(xbrlPackage));
        dtoDeltaReestr.setDateCreate(xbrlPackage.getUploadTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        dtoDeltaReestr.setDateReport(xbrlPackage.getContextPeriod().getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        dtoDeltaReestr.setPluginId("10819");
        dtoDeltaReestr.setPluginVersion(applicationProperties.getVersion());
        dtoDeltaReestr.setOkud(ppedProperties.getMeta().getOkudPrefix());
        dtoDeltaReestr.setFormCode(extractRepName(xbrlPackage.getReportPeriodTypeRus()));
        dtoDeltaReestr.setRepName(xbrlPackage.getUserDefinedId());
        return dtoDeltaReestr;
    }

    /**
     * Only the xsd path and file name are set here; registerEvent fills the remaining fields
     * before saving.
     */
    private ReportReestrEntry createFromXbrlPackage(XbrlPackage xbrlPackage) {
        ReportReestrEntry reportReestrEntry = new ReportReestrEntry();
        reportReestrEntry.setXsdPath(xbrlPackage.getPathToXsd());
        String ankFileName = Paths
                .get(xbrlPackage.getName() + ppedProperties.getPackageExtension())
                .getFileName()
                .toString();
        reportReestrEntry.setPackageFileName(ankFileName);
        return reportReestrEntry;
    }

    /**
     * Returns the third space-separated token with its dots removed, e.g. "a b 1.2.3" gives "123";
     * fewer than three tokens or a null input give "".
     */
    private String extractRepName(String rep) {
        try {
            String[] repNum = rep.split(" ");
            return repNum[2].replace(".", "");
        } catch (Exception e) {
            return "";
        }
    }

    private XbrlReport getXbrlReport(Long xbrlReportId) {
        if (xbrlReportId == null) {
            return null;
        }

        return xbrlReportRepository.findById(xbrlReportId).orElse(null);
    }

    public ReportReestrServiceImpl(final ApplicationProperties applicationProperties,
                                   final PpedProperties ppedProperties,
                                   final ReportReestrRepository reportReestrRepository,
                                   final DeltaConnection deltaConnection,
                                   final XbrlReportRepository xbrlReportRepository,
                                   final DtoDeltaReestrRepository dtoDeltaReestrRepository
    ) {
        this.applicationProperties = applicationProperties;
        this.ppedProperties = ppedProperties;
        this.reportReestrRepository = reportReestrRepository;
        this.deltaConnection = deltaConnection;
        this.xbrlReportRepository = xbrlReportRepository;
        this.dtoDeltaReestrRepository = dtoDeltaReestrRepository;
    }
}
