/*
 * Reads entries of the report registry and switches an entry's closed state. Results come back as
 * lists of DtoReportReestr. Every endpoint delegates to ReportReestrDtoService, which is passed in
 * through the constructor.
 */
package ru.ixravik.delta.pped.controller;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.pped.model.dto.DtoReportReestr;
import ru.ixravik.delta.pped.service.ReportReestrDtoService;

@RestController
@RequestMapping("xbrlreport-reestr")
public class ReportReestrController {

    private ReportReestrDtoService reportReestrDtoService;

    @Deprecated
    @GetMapping("/all")
    public List<DtoReportReestr> getAllReportEntries() {
        // Returns every entry without filtering; the schema endpoint below gives a filtered view.
        return reportReestrDtoService.getAllReportEntries();
    }

    @GetMapping("/schema/{type}")
    public List<DtoReportReestr> getReportEntriesByXsdName(@PathVariable("type") String type) {
        // The path segment named type is passed to the service as the XSD name used for filtering.
        return reportReestrDtoService.getReportEntriesByXsdName(type);
    }

    @PostMapping("/switchReportClosed")
    public List<DtoReportReestr> switchReportClosed(@RequestParam("fileName") String packageFileName) {
        // The request parameter fileName identifies the package file. The endpoint returns a list
        // of entries, not just the one it changed.
        return reportReestrDtoService.switchReportClosed(packageFileName);
    }

    public ReportReestrController(final ReportReestrDtoService reportReestrDtoService) {
        this.reportReestrDtoService = reportReestrDtoService;
    }
}
