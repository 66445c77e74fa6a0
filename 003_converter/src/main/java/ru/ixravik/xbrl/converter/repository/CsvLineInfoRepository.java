/*
 * JPA repository for CsvLineInfo rows with Long ids, queried by a csv id together with the CSV
 * source-file type.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.xbrl.converter.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon;

public interface CsvLineInfoRepository extends JpaRepository<CsvLineInfo, Long> {

    List<CsvLineInfo> findByCsvIdAndCsvType(String id, CsvCommon.CSV_SOURCE_FILES csvType);

}
