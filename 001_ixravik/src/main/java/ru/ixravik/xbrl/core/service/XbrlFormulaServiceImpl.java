/*
 * Builds visibility controls from XBRL formulas and recognizes formulas of that kind.
 * extractVisibilityControls takes the variables of the formula's expression. The second variable
 * sets the control's subject and the first is parsed as its condition. A parse failure is recorded
 * in the application log and as a failed report-generation action, and yields null.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.xbrl.core.exception.VisibilityControlException;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControlType;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControlUtils;

@Service
public class XbrlFormulaServiceImpl implements XbrlFormulaService {

    private static final Logger log = LoggerFactory.getLogger(XbrlFormulaServiceImpl.class);

    @Autowired
    private LoggerAPIService loggerAPIService;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Override
    public VisibilityControl extractVisibilityControls(XbrlFormula formula, Map<String, List<String>> roleConcept) {
        String controlName = formula.getName();

        VisibilityControl visibilityControl = VisibilityControl.Create(formula);

        if ((controlName == null) || (visibilityControl == null)) {
            return null;
        }
        try {
            List<XbrlGeneralVariable> mainFormulaVariables = VisibilityControlUtils.getVariables(formula.getExpression(), formula).
                    stream().
                    map(XbrlGeneralVariable.class::cast).
                    collect(Collectors.toList());

            visibilityControl.setRoleConcept(roleConcept);
            // Устанавливаем subject с помощью переменных
            visibilityControl.fetchSpecificSubject(mainFormulaVariables.get(1), formula);

            //разбираем выражение с помощью переменных основного условия
            visibilityControl.fetchExpression(mainFormulaVariables.get(0), formula);
        } catch (VisibilityControlException e) {
            // Opens an action and closes it at once in the error state, so the failure shows in
            // the action log with the formula name and message.
            long operId = loggerAPIService.logActionBegin(PPEDActions.PPED_REPORT_GENERATE, PPEDActions.getExtName(), applicationProperties.getVersion());
            loggerAPIService.logActionEnd(operId, "Ошибка при формировании отчета. "
                    + formula.getName() + " : " + e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
            log.info("Unable to parse visibility controls from formula {} : {}", formula.getName(), e.getLocalizedMessage());
            return null;
        }
        return visibilityControl.hasAllParts() ? visibilityControl : null;
    }

    @Override
    public boolean isVisibilityControl(XbrlFormula formula) {
        if (formula.getName().contains("CC_ValiutaUstavnogoKapitala")) {
            int i = 11;
            i++;
        }
        // True when VisibilityControlType.define recognizes a control type from the formula's name
        // and expression.
        return VisibilityControlType.define(formula.getName(), formula.getExpression()) != null;
    }
}
