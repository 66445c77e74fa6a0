package ru.ixravik.xbrl.core.service;

import java.util.List;

import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.frontControls.AlgorithmControl;
import ru.ixravik.xbrl.core.model.frontControls.FormatControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControlService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

public interface VisibilityControlsService {
    /**
     * Список ролей, которые недоступны для рендеринга из роли, которая пользователь может редактировать
     * @param report
     */
    public List<String> notVisibleRoles(XbrlReport report);

    /**
     * Роль отчета по ее идентификатору
     * @param report
     * @param roleId
     * @return
     */
    public XbrlReportRole roleFromId(XbrlReport report, String roleId);

    /**
     * Видимость факта из рута
     * @param report
     * @param aspects
     * @param fId - ид факта для проверки
     * @return
     */
    public Boolean isFactVisibleFromRoot(XbrlReport report, List<AspectData> aspects, String fId);

    /**
     * Очистка всех данных отчета, которые не включены в разрешенный для пользователя рендеринг
     */
    public void eraseAllExcessValues(XbrlReport report);

    /**
     * Преобразование сумарной формулы в управление метаданными для фронта
     * @param formula
     * @return
     */
    public SummaryControl summaryControlFromFormula(XbrlFormula formula);

    public SummaryControlService transSummaryControlServis(XbrlFormula formula);

    public AlgorithmControl algorithmControlFromFormula(XbrlFormula formula);

    public FormatControl formatControlFromFormula(XbrlFormula formula);
}
