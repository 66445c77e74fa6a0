/*
 * Common view of open and closed filter axes, which are ordered by title.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase;

public interface FilterAxis extends Comparable {
    String getTitle();
}
