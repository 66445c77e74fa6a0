/*
 * Declares a Feign client for the report registry API of a service on localhost, on the port given
 * by the delta.shell.port property. It creates, reads, deletes and updates registry entries, which
 * travel as DtoDeltaReestr objects.
 */
package ru.ixravik.delta.pped.controller;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;

import ru.ixravik.delta.pped.model.dto.DtoDeltaReestr;

@FeignClient(url = "http://localhost:${delta.shell.port}/", name = "DeltaConn")
public interface DeltaConnection {

    @PostMapping(value="/report-reestr-api")
    Integer newReestrEntry(DtoDeltaReestr reestr);

    /**
     * The id is put into a query-string placeholder, so the PathVariable annotation here supplies
     * the value of the reportId query parameter, not a path segment.
     */
    @GetMapping(value="/report-reestr-api?reportId={id}")
    DtoDeltaReestr getReestrEntry(@PathVariable("id") Integer ReportId);

    @DeleteMapping(value="/report-reestr-api?reportId={id}")
    void deleteReestrEntry(@PathVariable("id") Integer reportId);

    @PutMapping(value = "/report-reestr-api")
    DtoDeltaReestr updateReestrEntry(DtoDeltaReestr reestr);
}
