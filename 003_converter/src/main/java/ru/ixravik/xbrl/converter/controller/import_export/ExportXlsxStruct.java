/*
 * Carries the settings for one XLSX export: the report and roles to export, the target path, and
 * flags for view mode, overwrite, alternative format and data inclusion. Lombok generates its
 * accessors.
 */
package ru.ixravik.xbrl.converter.controller.import_export;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExportXlsxStruct {
    private Long xbrlReportId;
    private String xlsxPath;
    /**
     * These lists start empty rather than null, so callers can add to them directly.
     */
    private List<Long> reportRoleIds = new ArrayList<>();
    private List<String> presentationRoleCodes = new ArrayList<>();
    private String downloadMode;
    private boolean multipleFiles;
    private String viewMode;
    private Boolean isIncludeDataToTemplate;
    private Boolean allowOverwriteFile;
    private Boolean isAlternativeFormat = false;
    private Boolean isExportWithDataOnly = false;
}
