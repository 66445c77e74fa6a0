/*
 * Enumerates metric kinds: CPU, RAM, disk reads and writes, and create, upload and validation
 * times.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.enums;

public enum MetricType {
    CPU, RAM, HDD_READ, HDD_WRITE, TIME_CREATE, TIME_UPLOAD, TIME_VALIDATION
}
