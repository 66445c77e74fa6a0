/*
 * A REST controller under the "xbrl-report" path that gives HTTP access to reports, report roles
 * and their periods, open-axis filter members, validation, comparison and footnotes, with each
 * handler passing its work to one of the injected services. Handlers that read reports call
 * prepareForJson on the result, and handlers that read a role run updateTableLinkBaseUI on it,
 * before returning it. Footnote handlers take no report id: they ask xbrlPackageService for the
 * last package and act on that package's report. The validation handlers reset a static
 * cancellation flag on ArelleOutputParser before they start.
 */
package ru.ixravik.xbrl.converter.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.websocket.server.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.BadRequestException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.IncompatibleTxtFilterFileEncodingException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.ReadFileException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.ValidationRole;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.filter.FilterViewType;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;
import ru.ixravik.xbrl.converter.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.converter.model.web.rest.FootnoteEditDTO;
import ru.ixravik.xbrl.converter.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.converter.model.web.rest.ToggleDTO;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.EnumerationsService;
import ru.ixravik.xbrl.converter.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.converter.service.TaxonomyService;
import ru.ixravik.xbrl.converter.service.XbrlComparingService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlParsedDataService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.XbrlValidateService;
import ru.ixravik.xbrl.converter.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.converter.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;

@RestController
@RequestMapping("xbrl-report")
public class XbrlReportController {
    /**
     * Used only in editFootnoteFactLink, to log the case where a fact still cannot be found after
     * its cell was saved.
     */
    private static final Logger log = LoggerFactory.getLogger(XbrlReportController.class);
    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private XbrlValidateService xbrlValidateService;
    @Autowired
    private XbrlParsedDataService xbrlParsedDataService;
    @Autowired
    private XbrlPackageService xbrlPackageService;
    @Autowired
    private TaxonomyService taxonomyService;
    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;
    @Autowired
    private EditXbrlService editXbrlService;
    @Autowired
    private XbrlComparingService xbrlComparingService;
    @Autowired
    private XbrlFootnoteCrudService xbrlFootnoteCrudService;
    @Autowired
    private ConfigProperties configProperties;
    @Autowired
    private EnumerationsService enumerationsService;
    /**
     * Backs the two filter endpoints at the end, which toggle members and list filter axes.
     */
    @Autowired
    InactiveMembersService inactiveMembersService;


    /**
     * Each report is prepared for JSON in place before Spring serializes the list; an empty list
     * is returned unchanged.
     */
    @GetMapping("/")
    public List<XbrlReport> list() {
        List<XbrlReport> items = xbrlReportService.list();
        items.stream()
                .forEach(item -> item.prepareForJson());
        return items;
    }

    @GetMapping("/{id}")
    public XbrlReport find(@PathVariable("id") Long id) throws NotFoundException {
        // A NotFoundException thrown by the service goes straight back to the caller.
        XbrlReport xbrlReport = xbrlReportService.find(id);
        xbrlReport.prepareForJson();
        return xbrlReport;
    }

    @GetMapping("/role/by-systemid")
    public XbrlReportRole findRoleBySystemId(@PathParam("systemId") String systemId) throws NotFoundException {
        XbrlReportRole reportRole = xbrlReportService.findReportRoleBySystemId(systemId);
        tableLinkBaseDataService.updateTableLinkBaseUI(reportRole, false);
        return reportRole;
    }

    @GetMapping("/role/{id}")
    public XbrlReportRole findRole(@PathVariable("id") Long id, @PathParam("isTree") Boolean isTree) throws NotFoundException {
        XbrlReportRole reportRole = xbrlReportService.findReportRole(id);
        tableLinkBaseDataService.updateTableLinkBaseUI(reportRole, isTree);
        return reportRole;
    }

    @GetMapping("/role/{id}/periods")
    public List<XbrlPeriod> findPeriods(@PathVariable("id") Long id) throws NotFoundException {
        return xbrlReportService.findReportRolePeriodList(id);
    }

    @PostMapping("/rolepd/periods")
    public List<XbrlPeriod> findPdPeriods(@RequestParam(value = "roleSystemId", required = false) String pdRoleSystemIdGuid) {
        return xbrlReportService.findPdReportRolePeriodList(pdRoleSystemIdGuid);
    }

    @PutMapping("/role/{id}/period/{periodId}/toggle")
    public List<XbrlPeriod> toggleRolePeriod(@PathVariable("id") Long id, @PathVariable("periodId") Long periodId) throws NotFoundException {
        return xbrlReportService.toggleRolePeriod(id, periodId);
    }

    @PostMapping("/rolepd/toggle-period")
    public List<XbrlPeriod> togglePdRolePeriod(@RequestParam("roleSystemId") String roleSystemId, @RequestParam("periodId") Long periodId) throws NotFoundException {
        return xbrlReportService.togglePDRolePeriod(roleSystemId, periodId);
    }

    @PutMapping("/role/{id}/period/{periodId}")
    public List<XbrlPeriod> updatePeriod(@PathVariable("id") Long id,
                                         @PathVariable("periodId") Long periodId,
                                         @RequestBody XbrlPeriod xbrlPeriod) throws NotFoundException {
        return xbrlReportService.updateReportRolePeriod(id, periodId, xbrlPeriod);
    }

    @PostMapping("/topackage")
    public XbrlReport uploadToPackage(@RequestParam("xbrlPackageId") Long xbrlPackageId,
                                      @RequestParam("localPath") String localPath) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException, IOException {
        // The package is read before the report is added, so a missing package id fails before any
        // file at localPath is touched.
        XbrlPackage xbrlPackage = xbrlPackageService.find(xbrlPackageId);
        XbrlReport xbrlReport = xbrlPackageService.addXbrlReportToPackage(xbrlPackage, localPath);

        // After the add, the package may still hold no report, so it is checked for null before
        // its roles are visited.
        if(xbrlPackage.getXbrlReport() != null)
            xbrlPackage.getXbrlReport().getXbrlReportRoles().stream()
                    .forEach(r -> r.setJson(null));

        return xbrlReport;
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable("id") Long id) throws NotFoundException, IOException {
        // Removes the report and its file; both IOException and NotFoundException reach the
        // caller.
        xbrlReportService.deleteWithFile(id);
    }

    @GetMapping("/{id}/validate")
    public List<ValidationEvent> validate(@PathVariable("id") Long xbrlReportId) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException, XbrlExportException {
        // The flag is static and so shared by all requests; it is cleared first so that a cancel
        // from an earlier action does not stop this run.
        ArelleOutputParser.setIsLastActionCancelled(false);
        xbrlValidateService.validate(xbrlReportId);
        // Always returns an empty list, so no validation events appear in this response.
        return Collections.emptyList();
    }

    @PostMapping("/{id}/validateFormulas")
    public List<ValidationEvent> validateFormulas(@PathVariable("id") Long xbrlReportId,
                                                  @RequestParam(value = "formulaRunIDsList", required = true) List<String> formulaRunIDsList)
            throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException, XbrlExportException {
        // Clears the same static cancellation flag as validate, for the same reason.
        ArelleOutputParser.setIsLastActionCancelled(false);
        xbrlValidateService.validateFormulas(xbrlReportId, formulaRunIDsList);
        return Collections.emptyList();
    }

    @GetMapping("/{id}/getValidationRoles")
    public List<ValidationRole> getValidationRoles(@PathVariable("id") Long xbrlReportId) throws NotFoundException {
        return xbrlValidateService.getValidationRoles(xbrlReportId);
    }

    @GetMapping("/{id}/compare")
    public List<EventLog> compare(@PathVariable("id") Long xbrlReportId) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException, XbrlExportException, IncompatibleSchemaRefException {
        // Returns the event log of the comparison, unlike the validation endpoints, which always
        // return an empty list.
        return xbrlComparingService.compare(xbrlReportId);
    }

    @PostMapping("/compare/cancel")
    public void cancelCompare() {
        // Cancels comparison processing only; report processing is cancelled through /cancel.
        xbrlComparingService.cancelProcessing();
    }

    @PostMapping("/download")
    public void downloadToFolder(@RequestParam("xbrlReportId") Long xbrlReportId,
                                 @RequestParam("localPath") String destinationPath) throws NotFoundException {
        // Copies the report to the local destination path given by the client.
        xbrlReportService.downloadToFolder(xbrlReportId, destinationPath);
    }

    @PostMapping("/cancel")
    public void cancelProcessing() {
        xbrlReportService.cancelProcessing();
    }

    /**
     * Adds one member, taken from the request body, to the open filter axis named by axisId.
     */
    @PostMapping("/filter/{axisId}/member")
    public void addRoleFilterMember(@PathVariable("axisId") Long axisId,
                                    @RequestBody FilterOpenAxisValue filterOpenAxisValue) throws NotFoundException {
        xbrlReportService.addRoleFilterMember(axisId, filterOpenAxisValue);
    }

    @PostMapping("/filter/importmembers")
    public void importRoleFilterMembersFromTextFile(@RequestParam("axisId") Long axisId,
                                                    @RequestParam("localPath") String textFilePath) throws NotFoundException, ReadFileException, IncompatibleTxtFilterFileEncodingException {
        xbrlReportService.importRoleFilterMembersFromTextFile(axisId, textFilePath);
    }

    @DeleteMapping("/filter/member/{memberId}")
    public void deleteRoleFilterMember(@PathVariable("memberId") Long memberId) {
        xbrlReportService.deleteRoleFilterMember(memberId);
    }

    /**
     * Same service call as the single delete, with the ids sent as a list in the body.
     */
    @DeleteMapping("/filter/member")
    public void deleteRoleFilterMemberList(@RequestBody List<Long> memberIdList) {
        xbrlReportService.deleteRoleFilterMember(memberIdList);
    }

    @DeleteMapping("/global-filter/member")
    public RoleDTO deleteRoleFilterMemberList(@RequestParam(name = "confirm", required = false) Boolean confirm,
                                              @RequestBody List<Long> memberIdList) {
        return xbrlReportService.deleteRoleFilterMember(memberIdList, confirm);
    }

    @PutMapping("/filter/member/{memberId}")
    public FilterOpenAxisValue updateRoleFilterMember(@PathVariable("memberId") Long memberId,
                                                      @RequestBody FilterOpenAxisValue filterOpenAxisValue) throws NotFoundException {
        return xbrlReportService.updateRoleFilterMember(memberId, filterOpenAxisValue);
    }

    @PutMapping("/role/{id}/filter/member/{memberId}/{value}")
    public FilterOpenAxis toggleRoleFilterMember(@PathVariable("id") Long roleId,
                                                 @PathVariable("memberId") Long memberId,
                                                 @PathVariable("value") Boolean state) throws NotFoundException {
        return xbrlReportService.toggleRoleFilterMember(roleId, memberId, state);
    }

    /**
     * The cell is looked up in the last package's report; listByXbrlValue receives whatever
     * findValue returns, even null.
     */
    @PostMapping("/footnote/fact")
    public List<XbrlFootnote> getFactFootnoteList(@RequestBody AspectCellData aspectCellData) {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();
        XbrlValue xbrlValue = editXbrlService.findValue(xbrlReport, aspectCellData);
        return xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
    }

    @PostMapping("/footnote/fact/edit")
    public List<XbrlFootnote> editFootnoteFactLinkList(@RequestParam("aspectDataList") AspectCellData aspectCellData,
                                                       @RequestParam("footnoteList") List<XbrlFootnote> xbrlFootnoteList) {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();
        XbrlValue xbrlValue = editXbrlService.findValue(xbrlReport, aspectCellData);
        return xbrlFootnoteCrudService.editFootnoteFactLinkList(xbrlValue, xbrlFootnoteList);
    }

    // вызывается при изменении связи одного комментария с фактом
    @PostMapping("/footnote/fact/edit-one")
    public XbrlFootnote editFootnoteFactLink(@RequestBody FootnoteEditDTO footnoteEditDTO) throws BadRequestException {

        // A missing body or missing cell data returns null, which gives the client an empty
        // response instead of an error.
        if (footnoteEditDTO == null) {
            return null;
        }

        AspectCellData aspectCellData = footnoteEditDTO.getEditingCellData();
        if (aspectCellData == null) {
            return null;
        }

        // As in the other footnote handlers, the target report comes from the last package.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();

        XbrlValue xbrlValue = editXbrlService.findValue(xbrlReport, aspectCellData);

        // если ячейка не была проассоциирована, то необходимо создать строку в БД значений, после чего
        // повторно попытаться получить данные ячейки (в этом случае сущность xbrlValue не nullable)
        if (xbrlValue == null) {
            // saveCells takes a list, so the single cell is wrapped in one.
            ArrayList<AspectCellData> aspectCellDataList = new ArrayList<>();
            aspectCellDataList.add(aspectCellData);
            editXbrlService.saveCells(xbrlPackage, aspectCellDataList, false);
            // The lookup is repeated because the saved cell should now have a value row.
            xbrlValue = editXbrlService.findValue(xbrlReport, aspectCellData);

            // If the value still cannot be found after the save, the request fails with
            // BadRequestException and no link is changed.
            if (xbrlValue == null) {
                log.error("Связь комментария с фактом. Не удалось создать факт при привязке.");
                throw new BadRequestException();
            }
        }

        // The DTO's connected flag is passed on with the footnote to the service.
        return xbrlFootnoteCrudService.editFootnoteFactLink(xbrlValue, footnoteEditDTO.getFootnote(), footnoteEditDTO.isConnected());
    }

    @GetMapping("/footnote")
    public Slice<XbrlFootnote> getFootnoteList(@RequestParam("page") Integer page) {
        // The returned package is not used, so this call affects the result only through whatever
        // the service does or throws.
        xbrlPackageService.findLastPackage();
        // The page size is fixed at 25 and PageRequest counts pages from zero, so page 2 returns
        // items 50 to 74.
        return xbrlFootnoteCrudService.list(new PageRequest(page, 25));
    }

    @GetMapping("/footnote/content")
    public List<AspectDataWrapper> getAspectData(@RequestParam("footnoteContent") String footnoteContent) {
        // Returns the aspect data that the service derives from the footnote text given in the
        // parameter.
        return xbrlFootnoteCrudService.getAspectData(footnoteContent);
    }

    @PostMapping("/footnote")
    public XbrlFootnote createFootnote(@RequestBody String footnoteContent) {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        return xbrlFootnoteCrudService.createNew(footnoteContent, xbrlPackage);
    }

    @PostMapping("/footnote/delete")
    public void deleteFootnote(@RequestBody List<String> xbrlFootnoteList) {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        xbrlFootnoteCrudService.delete(xbrlFootnoteList, xbrlPackage);
    }

    @PutMapping("/footnote")
    public XbrlFootnote editFootnote(@RequestBody XbrlFootnote xbrlFootnote) {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        return xbrlFootnoteCrudService.edit(xbrlFootnote, xbrlPackage);
    }

    @GetMapping("/enumerations")
    public Map<String, List<EnumerateItem>> getEnumerations() {
        // Returns the enumeration items grouped under string keys, as the service builds them.
        return enumerationsService.getEnumerations();
    }

    @PostMapping("/filter/toggle")
    public Set<String> toggle(ToggleDTO toggleDTO) {
            return inactiveMembersService.toggle(toggleDTO, FilterViewType.TABLELINKBASE);
    }
    @GetMapping("/all-filter-axis")
    public List <FilterAxis> getAllFilterAxis() {
        return inactiveMembersService.getAllFilterAxis();
    }
}
