/*
 * Enumerates the names of application parameters; this enum attaches no values or types to them.
 */
package ru.ixravik.xbrl.core.model_main;

public enum ParameterName {
    TAXONOMY_UPDATE_RESOURCE_URL,
    TAXONOMY_AUTO_UPDATE,
    SOFTWARE_VERSION,
    PACKAGE_PATH,
    MAX_STRUCTURED_VIEW_SIZE;
}
