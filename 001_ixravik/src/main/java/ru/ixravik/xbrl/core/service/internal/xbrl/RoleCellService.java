package ru.ixravik.xbrl.core.service.internal.xbrl;

/**
 * Fills each role's cell data of a report from a dimensions file.
 */
public interface RoleCellService {

    /**
     * Parse dimensions file and save info in JSON field in XbrlReportRole entity
     * @param xbrlReportId
     * @param fullFileName
     */
    void parseDimFile(Long xbrlReportId, String fullFileName);
}
