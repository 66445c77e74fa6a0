/*
 * Exposes a conversion workflow under "xbrl-convert", and each endpoint delegates straight to
 * XbrlManagerService. A client uploads a file with a taxonomy version and a file name and gets a
 * Long process id back. It uses that id to poll the process responses, fetch the converted report
 * and finally delete the process. No state is kept in the controller itself, so the order of calls
 * is enforced, if at all, by the service.
 */
package ru.ixravik.xbrl.core.controller;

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

import ru.ixravik.xbrl.core.model.interaction.ConverterResponseData;
import ru.ixravik.xbrl.core.model.interaction.IntegrationServiceResponse;
import ru.ixravik.xbrl.core.service.import_export.XbrlManagerService;

@RestController
@RequestMapping("xbrl-convert")
public class XbrlManagerController {

    private static final Logger log = LoggerFactory.getLogger(XbrlManagerController.class);

    private final XbrlManagerService xbrlManagerService;

    @PostMapping("/")
    public Long createProcess(@RequestParam("file") MultipartFile file,
                              @RequestParam("taxonomyVersion") String taxonomyVersion,
                              @RequestParam("fileName") String fileName) {

        return xbrlManagerService.createProcess(file, taxonomyVersion, fileName);
    }


    /**
     * Returns the list of integration responses recorded for the process, as produced by the
     * service.
     */
    @GetMapping("process-info/{importProcessId}")
    public List<IntegrationServiceResponse> processInfo(@PathVariable("importProcessId") Long importProcessid){

        return xbrlManagerService.processInfo(importProcessid);
    }

    @GetMapping("download-report/{importProcessId}")
    public ConverterResponseData downloadReport(@PathVariable("importProcessId") Long importProcessId) throws IOException {
        return xbrlManagerService.downloadReport(importProcessId);
    }

    /**
     * Answers 200 with an empty body once the service returns. An IOException from the service
     * propagates to Spring's error handling instead of producing a response here.
     */
    @DeleteMapping("delete-process/{importProcessId}")
    public ResponseEntity deleteProcess(@PathVariable("importProcessId") Long importProcessId) throws IOException {
        xbrlManagerService.deleteProcess(importProcessId);
        return new ResponseEntity(HttpStatus.OK);
    }

    /**
     * The service is injected through this constructor and kept in a final field.
     */
    public XbrlManagerController(final XbrlManagerService xbrlManagerService) {
        this.xbrlManagerService = xbrlManagerService;
    }
}
