/*
 * JPA entity recording one CSV line: which source file type it came from, its line number, and the
 * CSV and context identifiers tied to it.
 */
package ru.ixravik.xbrl.converter.model.validation;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon;

@Data
@Table
@Entity
public class CsvLineInfo {
    @Id
    @GeneratedValue
    private Long id;
    /**
     * Persisted by constant name, so renaming an enum constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private CsvCommon.CSV_SOURCE_FILES csvType;
    private Integer lineNumber;
    private String csvId;
    private String contextId;
}
