/*
 * Enumerates two constant directions, DIRECT and REVERSE, carrying no fields or behavior.
 */
package ru.ixravik.xbrl.converter.model.enums;

public enum StructuredViewDirection {
    DIRECT,
    REVERSE;
}
