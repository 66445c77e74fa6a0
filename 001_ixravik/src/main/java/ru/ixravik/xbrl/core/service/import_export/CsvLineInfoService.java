/*
 * Stores CSV line records, finds them by CSV id and source file type, and clears them all.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.util.List;

import ru.ixravik.xbrl.core.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvCommon;

public interface CsvLineInfoService {

    CsvLineInfo save (CsvLineInfo csvLineInfo);

    List<CsvLineInfo> findByCsvIdAndType(String csvId, CsvCommon.CSV_SOURCE_FILES csvType);

    void clearAll();
}
