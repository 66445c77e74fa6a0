/*
 * Declares the contract for validating a stored report by its id, either in full or for chosen
 * role ids. It also covers cancelling or resetting a run, listing validation roles, and filling
 * in, sending and reading back validation events.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.model.ValidationRole;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;

public interface XbrlValidateService {

    /**
     * Returns the validation events found, and declares four checked exceptions that callers must
     * handle; validateFormulas declares the same four.
     */
    List<ValidationEvent> validate(Long reportId) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException;

    List<ValidationEvent> validateFormulas(Long reportId, List<String> roleIdList) throws NotFoundException, CommandExecutionException, TaxonomyNotFoundException, CancelledException;

    void resetValidationRun();

    List<ValidationRole> getValidationRoles(Long reportId) throws NotFoundException;

    void cancelValidation();

    void fillAspectData(ContextPeriod contextPeriod, ValidationEvent validationEvent);

    void sendValidationEvent(XbrlReport report, ValidationEvent validationEvent);

    List<XbrlReportValidationEvent> getValidationEvent();

    void cancelValidateProcess();
}
