/*
 * Lists the eleven value CSV columns with their header text; declaration order sets the header
 * order and must match writeXbrlValue.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv.enums;

public enum CsvValueColumns {
    ELEMENT_LABEL("Element Label"),
    ELEMENT_URI("Element URI"),
    ELEMENT_NAME("Element Name"),
    VALUE("Value"),
    NIL("Nil"),
    CONTEXT("Context"),
    UNIT("Unit"),
    TUPLE("Tuple"),
    PRECISION("Precision"),
    DECIMALS("Decimals"),
    LANG("Lang");

    public String name;

    CsvValueColumns(String name) {
        this.name = name;
    }
}
