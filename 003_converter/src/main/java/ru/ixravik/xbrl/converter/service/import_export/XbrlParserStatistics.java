/*
 * Mutable counters, bumped one at a time, plus an error level that starts at OK. Lombok generates
 * the getters, setters, equals, hashCode and toString. printState fills the template with
 * contexts, values, units and footnotes in that order, so valuesSaved and the error level never
 * appear in it.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class XbrlParserStatistics {
    public static final String PRINT_TEMPLATE = "Обработано %d контекстов, %d значений, %d  единиц измерения, %d примечаний";
    private int contexts = 0;
    private int units = 0;
    private int values = 0;
    private int valuesSaved = 0;
    private int footnotes = 0;
    private ImportErrorLevel importErrorLevel = ImportErrorLevel.OK;

    public void incContexts() {
        this.contexts++;
    }

    public void incUnits() {
        this.units++;
    }

    public void incValues() {
        this.values++;
    }

    public void incValuesSaved() {
        this.valuesSaved++;
    }

    public void incFootnotes() {
        this.footnotes++;
    }

    public String printState() {
        return String.format(PRINT_TEMPLATE, getContexts(), getValues(), getUnits(), getFootnotes());
    }
}
