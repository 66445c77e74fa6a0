/*
 * Exposes two HTTP endpoints under "system": a POST that passes a local path to the system service
 * to archive logs, and a GET that always answers true, so a caller can check that the backend
 * responds.
 */
package ru.ixravik.xbrl.converter.controller;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.service.SystemService;

@RestController
@RequestMapping("system")
public class SystemController {

    private static final Logger log = LoggerFactory.getLogger(SystemController.class);

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private SystemService systemService;

    @PostConstruct
    private void postConstruct(){

    }

    @PostMapping("archive-logs")
    public void archiveElectronappLogs(@RequestParam("localPath") String localPath) {
        // The localPath query parameter is passed on unchanged, and the service decides what is
        // archived from it.
        systemService.archiveLogs(localPath);
    }

    @GetMapping("backend")
    public boolean backend() {
        // The value is constant, so any successful response only shows that the server is up and
        // routing requests.
        return true;
    }

}
