package ru.ixravik.xbrl.lib.model.xml;

/**
 * Attribute that tells apart elements of one axis: its name and value.
 */
public class TaxisAttribute {
    private final String name;
    private final String value;

    public TaxisAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
