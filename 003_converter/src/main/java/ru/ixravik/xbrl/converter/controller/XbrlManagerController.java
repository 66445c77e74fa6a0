/*
 * Exposes REST endpoints under "xbrl-convert" for a conversion process. One call creates the
 * process from an uploaded file, a taxonomy version and a file name, and returns its id. The other
 * endpoints take that id in the path to report progress, download the result or delete the
 * process. Each method passes its arguments straight to the manager service.
 */
package ru.ixravik.xbrl.converter.controller;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.converter.model.interaction.ConverterResponseData;
import ru.ixravik.xbrl.converter.model.interaction.IntegrationServiceResponse;
import ru.ixravik.xbrl.converter.service.import_export.XbrlManagerService;

@RestController
@RequestMapping("xbrl-convert")
public class XbrlManagerController {

    private static final Logger log = LoggerFactory.getLogger(XbrlManagerController.class);

    /**
     * Final, and set once by the constructor below, which Spring uses as the injection point.
     */
    private final XbrlManagerService xbrlManagerService;

    @PostMapping(value = "/")
    public Long createProcess(@RequestParam("file") MultipartFile file,
                              @RequestParam("taxonomyVersion") String taxonomyVersion,
                              @RequestParam("fileName") String fileName) {

        // The returned id is the key that the process-info, download-report and delete-process
        // endpoints expect.
        return xbrlManagerService.createProcess(file, taxonomyVersion, fileName);
    }

    @GetMapping(value = "process-info/{importProcessId}")
    public List<IntegrationServiceResponse> processInfo(@PathVariable("importProcessId") Long importProcessid) {
        // Returns the list of integration responses that the service holds for this process.
        return xbrlManagerService.processInfo(importProcessid);
    }

    @GetMapping(value = "download-report/{importProcessId}")
    public ConverterResponseData downloadReport(@PathVariable("importProcessId") Long importProcessId) throws IOException {
        // Declares IOException, which reaches Spring's error handling if reading the report fails.
        return xbrlManagerService.downloadReport(importProcessId);
    }

    @DeleteMapping(value = "delete-process/{importProcessId}")
    public ResponseEntity deleteProcess(@PathVariable("importProcessId") Long importProcessId) throws IOException {
        xbrlManagerService.deleteProcess(importProcessId);
        // Returns an explicit 200 with no body once the service call returns; an IOException from
        // the delete skips this line.
        return new ResponseEntity(HttpStatus.OK);
    }

    public XbrlManagerController(XbrlManagerService xbrlManagerService) {
        this.xbrlManagerService = xbrlManagerService;
    }

}
