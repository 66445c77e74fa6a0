/*
 * Distinguishes a closed axis from an open one; nothing else.
 */
package ru.ixravik.xbrl.core.model.enums;

public enum AxisType {
    CLOSED,
    OPEN
}
