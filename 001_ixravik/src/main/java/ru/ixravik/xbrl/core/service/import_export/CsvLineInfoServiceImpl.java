/*
 * Implements each operation by passing it straight to CsvLineInfoRepository, with no checks or
 * caching of its own.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.core.repository.CsvLineInfoRepository;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvCommon;

@Service
public class CsvLineInfoServiceImpl implements CsvLineInfoService{

    @Autowired
    private CsvLineInfoRepository csvLineInfoRepository;

    @Override
    public CsvLineInfo save(CsvLineInfo csvLineInfo){
        return csvLineInfoRepository.save(csvLineInfo);
    }

    @Override
    public List<CsvLineInfo> findByCsvIdAndType(String csvId, CsvCommon.CSV_SOURCE_FILES csvType){
        return csvLineInfoRepository.findByCsvIdAndCsvType(csvId, csvType);
    }

    @Override
    public void clearAll(){
        // Removes every stored line record, not only those of one CSV id or type.
        csvLineInfoRepository.deleteAll();
    }
}
