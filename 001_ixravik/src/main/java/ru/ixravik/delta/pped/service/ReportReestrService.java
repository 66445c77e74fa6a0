/*
 * Declares report registry operations: recording a report event by report id or by package,
 * processing a page of validation events for one report, and fetchAllRecordsToDelta.
 */
package ru.ixravik.delta.pped.service;

import java.util.List;

import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model_main.ReportEvent;

public interface ReportReestrService {

    void registerEvent(ReportEvent eventType, Long xbrlReportId);
    void registerEvent(ReportEvent eventType, XbrlPackage xbrlPackage);
    void processValidationPage(List<XbrlReportValidationEvent> xbrlReportValidationEventList, Long xbrlReportId);
    void fetchAllRecordsToDelta();
}
