/*
 * A contract for validating an XBRL report by its id, either in full or for a chosen list of
 * formula ids. It also lists the validation roles for a report, fills aspect data from a context
 * period into an event, and sends or returns validation events.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.List;

import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.model.ValidationRole;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;

public interface XbrlValidateService {

    List<ValidationEvent> validate(Long reportId) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException;

    /**
     * Like validate, but it receives the formula ids to check and declares the same four
     * exceptions.
     */
    List<ValidationEvent> validateFormulas(Long reportId, List<String> formulaIds)
            throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException;

    void resetValidationRun();

    List<ValidationRole> getValidationRoles(Long reportId) throws NotFoundException;

    void cancelValidation();

    /**
     * Takes a ContextPeriod and the event it is applied to, and returns nothing.
     */
    void fillAspectData(ContextPeriod period, ValidationEvent event);

    void sendValidationEvent(XbrlReport report, ValidationEvent validationEvent);

    List<XbrlReportValidationEvent> getValidationEvent();
}
