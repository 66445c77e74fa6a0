/*
 * Mutable holder, through Lombok-generated accessors, equals and hashCode, for the parameters of a
 * template export.
 */
package ru.ixravik.xbrl.core.controller.import_export;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExportTemplateStruct {
    private Long                 xbrlReportId;
    /**
     * Starts as an empty list rather than null, so role ids can be added directly.
     */
    private List<Long>           reportRoleIds = new ArrayList<Long>();
    private String               version;
    private String               entryPoint;
    private String               taxonomyVersion;
    private String               path;
    private String               name;
    private Boolean              allowOverwriteFile;
}
