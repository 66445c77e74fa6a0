/*
 * Declares the contract for roles laid out with aspects as columns in an xlsx workbook: drawing
 * such a role onto a sheet, parsing a filled sheet back into aspect cell data for a role and its
 * table model, and clearing a dimension member cache, with failures reported through the declared
 * checked exceptions.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.IOException;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;

import ru.ixravik.xbrl.core.exception.IncorrectXAxisException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XslxSheet;

public interface XlsAspectColumnService {

    boolean drawRoleWithYLevelColumns(XslxSheet xslxSheet, TLBUiModel tlbUiModel) throws UnsupportedAlternativeExportRoleException, IOException;

    List<AspectCellData> parseAspectAsColumnsRole(XbrlReportRole role, TLBUiModel lModel, XSSFSheet sheet) throws UnsupportedAlternativeExportRoleException, IOException, NotFoundException, IncorrectXAxisException;

    void clearDimensionMemberCache();
}
