/*
 * Names the two unit CSV columns and their header text, in file order.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv.enums;

public enum CsvUnitColumns {
    UNIT_ID("Unit ID"),
    CONTENT("Content");

    public String name;

    CsvUnitColumns(String name) {
        this.name = name;
    }
}
