/*
 * Drives performance checks through PerformanceCheckService. Two POST endpoints take the same JSON
 * PerformanceCheckStruct and call processData, one with true and one with false. A GET endpoint
 * builds a difference protocol from two paths. Cancel only sets a flag on the service, so stopping
 * the running work relies on the service reading that flag.
 */
package ru.ixravik.xbrl.converter.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.controller.import_export.PerformanceCheckStruct;
import ru.ixravik.xbrl.converter.service.PerformanceCheckService;

@RestController
@RequestMapping(value = "performance-check")
public class PerformanceCheckController {

    private static final Logger log = LoggerFactory.getLogger(PerformanceCheckController.class);

    @Autowired
    private PerformanceCheckService performanceCheckService;

    @PostMapping("/packageValidation")
    public void packageValidation(@RequestBody PerformanceCheckStruct performanceCheckStruct) throws Exception {
        // The true flag is the only difference from fullPerformanceCheck, which sends the same
        // body.
        performanceCheckService.processData(performanceCheckStruct, true);
    }

    @PostMapping("/fullPerformanceCheck")
    public void fullPerformanceCheck(@RequestBody PerformanceCheckStruct performanceCheckStruct) throws Exception {
        performanceCheckService.processData(performanceCheckStruct, false);
    }

    @GetMapping("/formDifferenceProtocol")
    public void formDifferenceProtocol(@RequestParam String xWandPath,
                                       @RequestParam String arellePath,
                                       @RequestParam boolean isAllowOverwriteFile) throws Exception {
        // isAllowOverwriteFile is passed through, and the service decides what happens when the
        // output file already exists.
        performanceCheckService.formDifferenceProtocol(xWandPath, arellePath, isAllowOverwriteFile);
    }

    @PostMapping("/cancel")
    public void cancel() {
        // Returns right after setting the flag and does not wait for the running action to stop.
        performanceCheckService.setLastActionCanceled(true);
    }
}
