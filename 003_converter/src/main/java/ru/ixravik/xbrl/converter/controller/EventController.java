/*
 * Receives STOMP messages instead of HTTP requests: one message starts validation of the XBRL
 * report whose id is the payload, the other asks XbrlValidateService to cancel. Both handlers
 * return void, so neither sends a reply message. Any result or progress has to reach clients
 * through the service.
 */
package ru.ixravik.xbrl.converter.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.service.XbrlValidateService;

@Controller
public class EventController {

    private static final Logger log = LoggerFactory.getLogger(EventController.class);

    @Autowired private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired private XbrlValidateService xbrlValidateService;

    // Принимает сообщения из клиентской части

    @MessageMapping("/exec-validation")
    public void execValidation(Long xbrlReportId) throws CommandExecutionException, CancelledException, TaxonomyNotFoundException, NotFoundException, XbrlExportException {
        log.info("EventController.execValidation, xbrlReportId = " + xbrlReportId);
        // The declared checked exceptions are not caught here, so they go to the messaging
        // framework's exception handling and not back to the sender.
        xbrlValidateService.validate(xbrlReportId);
    }

    @MessageMapping("/cancel-validation")
    public void cancelValidation() {
        log.info("cancelValidation");
        // The cancel message carries no payload and names no report, so which validation stops
        // depends on the service.
        xbrlValidateService.cancelValidation();
    }
}
