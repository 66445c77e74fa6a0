/*
 * Two filter view kinds, stored by name in the inactive-member entities.
 */
package ru.ixravik.xbrl.core.model.filter;

public enum FilterViewType {
    TABLELINKBASE,
    PRESENTATION_DEFINITION
}
