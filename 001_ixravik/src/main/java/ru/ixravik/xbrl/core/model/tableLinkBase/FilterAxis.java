/*
 * Empty common type implemented by both FilterClosedAxis and FilterOpenAxis.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

public interface FilterAxis {
}
