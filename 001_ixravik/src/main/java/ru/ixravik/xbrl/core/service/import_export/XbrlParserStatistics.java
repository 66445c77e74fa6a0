/*
 * Counts contexts, units, values and footnotes met during parsing and formats them into one status
 * line; Lombok @Data adds accessors, equals and toString.
 */
package ru.ixravik.xbrl.core.service.import_export;

import lombok.Data;

@Data
public class XbrlParserStatistics {

    public static final String PRINT_TEMPLATE = "Обработано %d контекстов, %d значений, %d  единиц измерения, %d примечаний";

    private int contexts = 0;
    private int units = 0;
    private int values = 0;
    private int footnotes = 0;

    public void incContexts() {
        contexts++;
    }

    public void incUnits() {
        units++;
    }

    public void incValues() {
        values++;
    }

    public void incFootnotes() {
        footnotes++;
    }
    public String printState() {
        // Arguments follow the template's placeholder order (contexts, values, units, footnotes),
        // not the field order.
        return String.format(PRINT_TEMPLATE, getContexts(), getValues(), getUnits(), getFootnotes());
    }
}
