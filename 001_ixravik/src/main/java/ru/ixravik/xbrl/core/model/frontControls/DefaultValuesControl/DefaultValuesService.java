package ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl;

import java.util.List;

import ru.ixravik.xbrl.core.model.XbrlFormula;

/**
 *
 * Сервис для функциональной обработки контроля значения по умолчанию
 *
 */
public interface DefaultValuesService {

    /**
     * Builds default-value controls from the formulas of a report.
     */
    void addAllDefaultValuesControl(List<XbrlFormula> xbrlFormulaList);
}
