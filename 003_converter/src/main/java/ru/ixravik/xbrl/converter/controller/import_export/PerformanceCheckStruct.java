/*
 * Mutable holder of five settings whose accessors, equals, hashCode and toString are generated by
 * Lombok.
 */
package ru.ixravik.xbrl.converter.controller.import_export;

import lombok.Data;

@Data
public class PerformanceCheckStruct {
    /**
     * Fields left unset stay null for the strings, 0 for the int and false for the booleans.
     */
    private String path;
    private String taxonomyVersion;
    private int incompatibleReportsProcessType;
    private boolean allowOverwriteFile;
    private boolean checkReportListsDiff;

}
