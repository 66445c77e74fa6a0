/*
 * Lists the eleven footnote CSV columns in file order with their header text; writeXbrlFootnote
 * fills cells in this same order.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv.enums;

public enum CsvFootnoteColumns {
    FOOTNOTE_ID("Footnote No."),
    CONTENT("Content"),
    LANGUAGE("Language"),
    EXTENDED_LINK_ROLE("ExtendedLinkRole"),
    LOCATOR_ROLE("LocatorRole"),
    ELEMENT_URI("Element URI"),
    ELEMENT_NAME("Element Name"),
    VALUE("Value"),
    CONTEXT("Context"),
    UNIT("Unit"),
    TUPLE("Tuple");

    public String name;

    CsvFootnoteColumns(String name) {
        this.name = name;
    }
}
