/*
 * drawRoleWithYLevelColumns takes an XslxSheet wrapper and a TLBUiModel and returns a boolean.
 * parseAspectAsColumnsRole reads a POI XSSFSheet for a role into a list of AspectCellData.
 * clearDimensionMemberCache takes no arguments, so any cache it empties is held by the
 * implementation between calls.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.IOException;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;

import ru.ixravik.xbrl.converter.exception.IncorrectXAxisException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XslxSheet;

public interface XlsAspectColumnService {
    boolean drawRoleWithYLevelColumns(XslxSheet sheetData, TLBUiModel tlbUiModel) throws UnsupportedAlternativeExportRoleException, IOException;

    List<AspectCellData> parseAspectAsColumnsRole(XbrlReportRole role, TLBUiModel tlbUiModel, XSSFSheet sheet) throws UnsupportedAlternativeExportRoleException, IOException, NotFoundException, IncorrectXAxisException;

    void clearDimensionMemberCache();
}
