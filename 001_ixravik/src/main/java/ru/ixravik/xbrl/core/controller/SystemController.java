/*
 * Offers system endpoints under the system path. One asks SystemService to archive logs to a local
 * path the caller gives, and the other answers with a fixed value.
 */
package ru.ixravik.xbrl.core.controller;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.service.SystemService;

@RestController
@RequestMapping("system")
public class SystemController {

    private static final Logger log = LoggerFactory.getLogger(SystemController.class);

    @Autowired
    private SystemService systemService;

    @PostConstruct
    private void postConstruct() {
    }

    @PostMapping("archive-logs")
    public void archiveElectronappLogs(@RequestParam("localPath") String localPath)  {
        systemService.archiveLogs(localPath);
    }

    /**
     * Always returns true without calling any service, so a successful response only shows that
     * this backend is up and reachable.
     */
    @GetMapping("backend")
    public boolean backend() {
        return true;
    }
}
