/*
 * Severity levels returned by the XML import, from OK through Warning to Error.
 */
package ru.ixravik.xbrl.core.service.import_export;

public enum ImportErrorLevel {
    OK,
    Warning,
    Error
}
