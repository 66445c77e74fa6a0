/*
 * Exports presentation roles to XLSX, and all of the work happens in the constructor through draw.
 * In single-file mode one workbook receives a content sheet, one sheet per role and finally an
 * enumeration sheet. In multi-file mode each role gets its own workbook, written to a file named
 * after its sheet title under path. For each role the cells come from getRoleListItemsFunction,
 * progress goes to notificationEventConsumer, and shared plus role-specific enumerations are fed
 * to the enumeration sheet before the role's sheet is built. With exportWithDataOnly, roles whose
 * sheets report empty are left out.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls.presentation_definition;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRoleMember;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxContentSheet;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxEnumerationDataSheet;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxSheetNameGenerator;

public class XslxPresentationDefinitionWriter {

    private static final Logger log = LoggerFactory.getLogger(XslxPresentationDefinitionWriter.class);
    private final String xslxFileName;
    private final XbrlPackage xbrlPackage;
    private final String currency;
    /**
     * Maps a role code to that role's cells.
     */
    private final Function<String, List<AspectCellData>> getRoleListItemsFunction;
    private final boolean multipleFiles;
    private final String path;
    private final Consumer<NotificationEvent> notificationEventConsumer;
    private final List<PresentationDefinitionRole> roles;
    private final Map<String, List<EnumerateItem>> enumerations;
    /**
     * Replaced for each role in multi-file mode; in single-file mode one instance collects
     * enumerations for all roles.
     */
    private XlsxEnumerationDataSheet xlsxEnumerationDataSheet;

    private final CellEditableCheckerFunction cellEditableCheckerFunction;
    private final boolean exportWithDataOnly;

    /**
     * Output is written as a side effect, so a constructed writer has already finished exporting
     * or thrown.
     */
    public XslxPresentationDefinitionWriter(final XbrlPackage xbrlPackage, String xslxFileName, String currency, boolean multipleFiles, String path, Function<String, List<AspectCellData>> getRoleListItemsFunction, List<PresentationDefinitionRole> roles, Consumer<NotificationEvent> notificationEventConsumer, Map<String, List<EnumerateItem>> enumerations, CellEditableCheckerFunction cellEditableCheckerFunction, boolean isExportWithDataOnly) throws IOException, RewritableFileOpenException {
        this.xslxFileName = xslxFileName;
        this.xbrlPackage = xbrlPackage;
        this.getRoleListItemsFunction = getRoleListItemsFunction;
        this.roles = roles;
        this.notificationEventConsumer = notificationEventConsumer;
        this.currency = currency;
        this.multipleFiles = multipleFiles;
        this.path = path;
        this.enumerations = enumerations;
        this.cellEditableCheckerFunction = cellEditableCheckerFunction;
        this.exportWithDataOnly = isExportWithDataOnly;
        this.xlsxEnumerationDataSheet = new XlsxEnumerationDataSheet(xslxFileName);
        draw();
    }

    /**
     * A predicate over a cell, handed unchanged to every sheet.
     */
    @FunctionalInterface
    public interface CellEditableCheckerFunction {
        boolean check(AspectCellData aspectCellData);
    }

    public void draw() throws IOException, RewritableFileOpenException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // контентная страница (всегда должна быть первой)
        XlsxContentSheet tocSheet = new XlsxContentSheet(workbook, xbrlPackage, currency);
        // формируем страницы
        int totalRoles = roles.size();
        List<String> roleNames = roles.stream().map(PresentationDefinitionRole::getRoledefinition).collect(Collectors.toList());
        // Titles are generated once for all roles and stay index-aligned with roles; in
        // single-file mode they are replaced at the end.
        List<String> sheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);
        // роли, страницы которых попадают в файл
        List<PresentationDefinitionRole> rolesWithData = new ArrayList<>();
        List<String> roleNamesWithData = new ArrayList<>();

        for (int i = 0; i < totalRoles; i++) {
            PresentationDefinitionRole role = roles.get(i);
            String sheetTitle = sheetNames.get(i);
            String fileName = xslxFileName;
            if (multipleFiles) {
                // A fresh workbook per role means sheet titles from different roles never meet in
                // one workbook.
                workbook = new XSSFWorkbook();
                fileName = FilenameUtils.concat(path, sheetTitle + ".xlsx");
                xlsxEnumerationDataSheet = new XlsxEnumerationDataSheet(fileName);
            }
            List<AspectCellData> cellDatas = getRoleListItemsFunction.apply(role.getCode());
            // отсылаем событие о выполнении работы
            int currentStage = i + 1;
            // Progress is reported before the role's sheet is built, so stage i+1 marks that role
            // as starting.
            sendNotificationEvent(totalRoles, role, currentStage);
            // Both the shared enumerations and this role's dimension members go to the enumeration
            // sheet, so list validations on the role's sheet can reference them.
            enumerations.forEach(xlsxEnumerationDataSheet::add);
            Map<String, List<EnumerateItem>> memEnums = createFromMembers(role);
            memEnums.forEach(xlsxEnumerationDataSheet::add);
            XslxPresentationDefinitionSheet pdSheet = new XslxPresentationDefinitionSheet(workbook, role, cellDatas, sheetTitle, xlsxEnumerationDataSheet, cellEditableCheckerFunction, memEnums);

            // If only roles with data are exported and this role has none, its page is removed.
            if (exportWithDataOnly && pdSheet.isEmpty()) {
                // Lookup by title works because the sheet was just created under sheetTitle.
                workbook.removeSheetAt(workbook.getSheetIndex(sheetTitle));
            } else {
                // rolesWithData and roleNamesWithData stay in the order of the kept sheets, which
                // the renaming below relies on.
                rolesWithData.add(roles.get(i));
                roleNamesWithData.add(roleNames.get(i));
            }

            if (multipleFiles && (!exportWithDataOnly || !pdSheet.isEmpty())) {
                // Each file gets its own enumeration page before it is written.
                xlsxEnumerationDataSheet.drawEnumerationsPage(workbook);
                try (FileOutputStream out = new FileOutputStream(fileName)) {
                    workbook.write(out);
                    out.flush();
                }
            }
        }
        if (!multipleFiles) {
            try {
                // листы переименовываются сначала во временные имена, затем в итоговые
                final List<String> sheetNamesWithData = XlsxSheetNameGenerator.generateSheetNames(roleNamesWithData);
                // Index 0 is the content sheet, so kept role sheet k sits at index k. Names are
                // regenerated from the kept roles alone and can differ from the titles used at
                // creation.
                for (int i = 1; i <= roleNamesWithData.size(); i++) {
                    workbook.setSheetName(i, Integer.toString(i));
                    workbook.setSheetName(i, sheetNamesWithData.get(i - 1));
                }
                tocSheet.drawToc(null, rolesWithData);
                xlsxEnumerationDataSheet.drawEnumerationsPage(workbook);
                try (FileOutputStream out = new FileOutputStream(xslxFileName)) {
                    workbook.write(out);
                    out.flush();
                }
            } catch (FileNotFoundException e) {
                throw new RewritableFileOpenException();
            }
        }
    }

    /**
     * Turns role members into enumeration items per dimension, with the pair key as member and the
     * member object's value as label. A role with no members yields an empty map.
     */
    public static Map<String, List<EnumerateItem>> createFromMembers(PresentationDefinitionRole role) {
        Map<String, List<EnumerateItem>> membersEnum = new HashMap<>();
        Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = role.getMembers();
        if (members != null) {
            members.forEach((dim, pairs) -> {
                List<EnumerateItem> items = new ArrayList<>();
                pairs.forEach(pair -> {
                    EnumerateItem item = new EnumerateItem();
                    item.setLabel(pair.getValue().getValue());
                    item.setMember(pair.getKey());
                    items.add(item);
                });
                membersEnum.put(dim, items);
            });
        }
        return membersEnum;
    }

    private void sendNotificationEvent(int totalRoles, PresentationDefinitionRole xbrlReportRole, int currentStage) {
        NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.setTitle(xbrlReportRole.getTitle());
        notificationEvent.setTotalNumberOfStages(totalRoles);
        notificationEvent.setCurrentStage(currentStage);
        // Fraction of roles reached: stage 3 of 4 gives 0.75. It is called only inside the loop,
        // so totalRoles is at least 1.
        Float progress = (float) currentStage / (float) totalRoles;
        notificationEvent.setProgress(progress);
        notificationEventConsumer.accept(notificationEvent);
    }
}
