/*
 * A JPA entity holding one CSV line's type, number and identifiers; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package ru.ixravik.xbrl.core.model.validation;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvCommon;

//Хранилище для CSV файла
@Table
@Entity
@Data
public class CsvLineInfo{
    @Id
    @GeneratedValue
    private Long id;
    /**
     * Stored as the enum constant's name, so renaming a constant breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    private CsvCommon.CSV_SOURCE_FILES csvType;
    private Integer lineNumber;
    private String csvId;
    private String contextId;
}
