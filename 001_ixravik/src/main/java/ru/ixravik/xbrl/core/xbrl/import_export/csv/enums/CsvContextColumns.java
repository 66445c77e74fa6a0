/*
 * Lists the context CSV columns in file order, each with its header text.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv.enums;

public enum CsvContextColumns {
    CONTEXT_ID("Context ID"),
    PERIOD("Period"),
    IDENTIFIER("Identifier"),
    SCHEME("Scheme"),
    SEGMENT("Segment"),
    SCENARIO("Scenario");

    public String name;

    CsvContextColumns(String name) {
        this.name = name;
    }
}
