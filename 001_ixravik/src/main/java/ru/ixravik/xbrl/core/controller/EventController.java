/*
 * Starts and cancels report validation in response to STOMP messages rather than HTTP requests,
 * handing both actions to XbrlValidateService.
 */
package ru.ixravik.xbrl.core.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.service.XbrlValidateService;

/**
 * Контроллер запуска и отмены валидации отчета
 */
@Controller
public class EventController {

    private static final Logger log = LoggerFactory.getLogger(EventController.class);

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private XbrlValidateService xbrlValidateService;

    /**
     * The message payload is converted to the report id. Because the method returns void, no reply
     * message is sent, and the declared exceptions propagate out of the handler.
     */
    @MessageMapping("/exec-validation")
    public void execValidation(Long xbrlReportId) throws CommandExecutionException, CancelledException, TaxonomyNotFoundException, NotFoundException, XbrlExportException {
        log.info("EventController.execValidation, xbrlReportId = " + xbrlReportId);
        xbrlValidateService.validate(xbrlReportId);
    }

    /**
     * The message carries no report id, so the service alone decides which run to stop.
     */
    @MessageMapping("/cancel-validation")
    public void cancelValidation() {
        log.info("cancelValidation");
        xbrlValidateService.cancelValidation();
    }

}
