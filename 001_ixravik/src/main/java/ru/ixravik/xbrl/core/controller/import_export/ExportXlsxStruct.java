/*
 * Mutable holder, through Lombok-generated accessors, for the parameters of an xlsx export.
 */
package ru.ixravik.xbrl.core.controller.import_export;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExportXlsxStruct {
    private Long                 xbrlReportId;
    private String               xlsxPath;
    private List<Long>           reportRoleIds = new ArrayList<Long>();
    private List<String>         presentationRoleCodes = new ArrayList<String>();
    private String               downloadMode;
    /**
     * Primitive, so it defaults to false and can never be null.
     */
    private boolean              multipleFiles;
    private String               viewMode;
    private Boolean              isIncludeDataToTemplate;
    private Boolean              allowOverwriteFile;
    /**
     * These two flags start as false, while the other Boolean fields stay null until set.
     */
    private Boolean isAlternativeFormat = false;
    private Boolean isExportWithDataOnly = false;
}
