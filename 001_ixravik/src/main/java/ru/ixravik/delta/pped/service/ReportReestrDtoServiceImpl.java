/*
 * Serves report registry entries as DTO lists: each public method reads entries from the
 * repository and passes them through the converter in their stored order. Entries can be read all
 * at once or by the file name at the end of their XSD path. switchReportClosed looks entries up by
 * package file name, newest first, toggles the closed date on the first one and saves it. It then
 * returns every entry that shares that entry's XSD path.
 */
package ru.ixravik.delta.pped.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.pped.model.converterDTO.ReportReestrDtoConverter;
import ru.ixravik.delta.pped.model.dto.DtoReportReestr;
import ru.ixravik.xbrl.core.model_main.ReportReestrEntry;
import ru.ixravik.xbrl.core.repository_main.ReportReestrRepository;

@Service
public class ReportReestrDtoServiceImpl implements ReportReestrDtoService {

  private final static Logger log = LoggerFactory.getLogger(ReportReestrDtoServiceImpl.class);
  private ReportReestrRepository reportReestrRepository;
  private ReportReestrDtoConverter dtoConverter;

  /**
   * Maps each entry through the converter and keeps the input order; an empty input gives an empty
   * list.
   */
  public List<DtoReportReestr> convertDeltaReestrIdToReportTypeDto(List<ReportReestrEntry> reportReestrEntryList) {
    return reportReestrEntryList
        .stream()
        .map(dtoConverter::toDto)
        .collect(Collectors.toList());
  }

  @Override
  public List<DtoReportReestr> getAllReportEntries() {
    List<ReportReestrEntry> reportReestrEntryList =
        reportReestrRepository.findAll();

    return convertDeltaReestrIdToReportTypeDto(reportReestrEntryList);
  }

  @Override
  public List<DtoReportReestr> getReportEntriesByXsdName(String type) {
    // The leading "/" matches a whole file name only, so type "a.xsd" matches ".../a.xsd" but not
    // ".../ba.xsd"; results come newest first.
    List<ReportReestrEntry> reportReestrEntryList =
        reportReestrRepository.findByXsdPathEndsWithOrderByLastChangesDesc("/" + type);

    return convertDeltaReestrIdToReportTypeDto(reportReestrEntryList);
  }

  @Override
  public List<DtoReportReestr> switchReportClosed(String packageFileName) {
    // Entries come newest first by last change, so findFirst picks the most recent one, or null
    // when the name is unknown.
    ReportReestrEntry entry = reportReestrRepository.findByPackageFileNameOrderByLastChangesDesc(packageFileName)
        .stream()
        .map(this::switchClosed)
        .collect(Collectors.toList()).stream().findFirst().orElse(null);
    if (entry != null) {

      // Saving before the query makes the returned list show the toggled date.
      reportReestrRepository.save(entry);
      List<ReportReestrEntry> reportReestrEntryList =
          reportReestrRepository.findByXsdPathOrderByLastChangesDesc(entry.getXsdPath());

      return convertDeltaReestrIdToReportTypeDto(reportReestrEntryList);
    }
    // An unknown package file name gives an empty list, not null.
    return new ArrayList<>();
  }

  /**
   * A null closed date becomes the current time, which closes the report; any existing date is
   * cleared, which reopens it.
   */
  private ReportReestrEntry switchClosed(ReportReestrEntry reportReestrEntry) {
    reportReestrEntry.setReportClosedDate(
        reportReestrEntry.getReportClosedDate() == null ? Date.from(Instant.now()) : null);

    return reportReestrEntry;
  }

  public ReportReestrDtoServiceImpl(
      final ReportReestrRepository reportReestrRepository,
      final ReportReestrDtoConverter dtoConverter
  ) {
    this.reportReestrRepository = reportReestrRepository;
    this.dtoConverter = dtoConverter;
  }
}
