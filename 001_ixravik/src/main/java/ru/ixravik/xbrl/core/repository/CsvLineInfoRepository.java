/*
 * Spring Data repository for CsvLineInfo rows, looked up by a CSV id together with its source-file
 * type.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.xbrl.core.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvCommon;

public interface CsvLineInfoRepository extends JpaRepository<CsvLineInfo, Long> {

    List<CsvLineInfo> findByCsvIdAndCsvType(String csvId, CsvCommon.CSV_SOURCE_FILES csvType);

}
