/*
 * Carries a spreadsheet import result: the refreshed package plus the roles reported as
 * unsupported.
 */
package ru.ixravik.xbrl.converter.controller.import_export;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;

@Data
public class ImportXlsxResponse {
    private XbrlPackage xbrlPackage;
    private List<String> unsupportedRoles;

    @ConstructorProperties({"xbrlPackage", "unsupportedRoles"})
    public ImportXlsxResponse(XbrlPackage xbrlPackage, List<String> unsupportedRoles) {
        this.xbrlPackage = xbrlPackage;
        this.unsupportedRoles = unsupportedRoles;
    }
}
