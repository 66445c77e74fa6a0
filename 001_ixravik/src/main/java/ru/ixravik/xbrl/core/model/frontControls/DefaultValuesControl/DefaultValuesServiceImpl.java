package ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;

@Service
public class DefaultValuesServiceImpl implements DefaultValuesService {

    private static final Logger log = LoggerFactory.getLogger(DefaultValuesServiceImpl.class);

    /**
     * Контроли начинаются с префикса
     */
    public static final String prefix = "DVC_";

    public static final Integer minNumberFacts = 1;

    private List<DefaultValuesControl> defaultValuesControlList;


    public DefaultValuesServiceImpl(List<DefaultValuesControl> defaultValuesControlList) {
        this.defaultValuesControlList = defaultValuesControlList;
    }

    /**
     * Возвращает роль из отчета, по идентификатору роли XbrlReportRole
     *
     * @param xbrlReport
     * @param roleId
     * @return XbrlReportRole
     */
    public XbrlReportRole roleFromId(final XbrlReport xbrlReport, final String roleId) {
        // Role IDs are compared ignoring case; null is returned when no role matches.
        return xbrlReport.getXbrlReportRoles().stream()
                .filter(xbrlReportRole -> StringUtils.equalsIgnoreCase(roleId, xbrlReportRole.getRoleId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Добавление контрола на уровне роли в отчете на основе XbrlFormula
     *
     * @param reportRole
     */
    public void linkReportRole(final XbrlReportRole reportRole) {
        reportRole.setDefaultValuesControls(defaultValuesControlList.stream()
                .filter(control -> control.getRoleSystemId().equals(reportRole.getSystemId()))
                .collect(Collectors.toList()));
        //заполнение ссылки в обратную в control
        reportRole.getDefaultValuesControls().stream().forEach(s -> s.setXbrlReportRole(reportRole));
    }

    /**
     * Нахождения контрола по значению по умолчанию к определенной роли у табличной
     * модели и его последующее присвоение
     */
    public void linkToTableStructure(TableLinkBaseStructure tableLinkBaseStructure) {
        tableLinkBaseStructure.setDefaultValuesControl(defaultValuesControlList.stream()
                .filter(control -> control.getRoleSystemId().equals(tableLinkBaseStructure.getName()))
                .findFirst()
                .orElse(null));
    }

    /**
     * Если в имени концепта и выражении совпадают, возвращается ее fallBackValue
     *
     * @param conceptName
     * @return
     */
    public String getFallBackValueToConceptName(final String conceptName) {

        // Matching is exact and case-sensitive. The first control in list order wins. A concept
        // present in no control gives null, while a parsed-but-empty fallback gives "".
        if (!defaultValuesControlList.isEmpty()) {
            for (DefaultValuesControl defaultValuesControl : defaultValuesControlList) {
                for (XbrlFactVariable factVariable : defaultValuesControl.getXbrlFactVariableList()) {
                    if (factVariable.getConceptExpression().equals(conceptName)) {
                        return factVariable.getFallBackValue();
                    }
                }
            }
        }
        return null;
    }

    public DefaultValuesControl DefaultValuesControlForYLevel(String conceptName) {
        // Copies the first control holding the concept; null is returned when no control holds it.
        return defaultValuesControlList.stream()
                .filter(control -> control.getXbrlFactVariableList().stream()
                        .anyMatch(factVariable -> factVariable.getConceptExpression().equals(conceptName)))
                .findFirst()
                .map(control -> new DefaultValuesControl(control))
                .orElse(null);
    }

    /**
     * Проверка по всем yLevel внутри tableStructurueElement, которым
     * присвоим их значение по умолчанию
     *
     * @param tlbUiModel
     */
    public void linkToTLBUiModel(TLBUiModel tlbUiModel) {


        if (!defaultValuesControlList.isEmpty()) {
            // Every yLevel of every period and Z level is overwritten, with null for concepts in
            // no control. With no controls, nothing changes.
            tlbUiModel.getPeriodLevelList().stream().forEach(periodLevel -> {
                periodLevel.getZLevelList().stream().forEach(zLevel -> {
                    zLevel.getYLevelList().stream().forEach(yLevel -> setFalbackValueToYLevel(yLevel));
                });
            });
        }
    }

    //todo: Валидация Ylevel по иерархии
    private void setFalbackValueToYLevel(final YLevel yLevel) {
        // Children are handled depth-first after their parent.
        yLevel.setFallBackValue(getFallBackValueToConceptName(yLevel.getConceptName()));
        if (!yLevel.getYLevelList().isEmpty())
            yLevel.getYLevelList().stream().forEach(yLevel1 -> setFalbackValueToYLevel(yLevel1));
    }



    /**
     * Присвоения FallBackValue концепта всем ее занчениям
     * Лучше использовать после метода setFallBackValue
     *
     */
    public void setFallBackValuesToTLBUiModel(TLBUiModel tlbUiModel) {

        /*Обход yLevel первого периода и первого уровня Z*/
        for (YLevel yLevel : tlbUiModel.getPeriodLevelList().get(0)
                .getZLevelList().get(0).getYLevelList()) {
            //если концепт здейтвует в правиле DefaultValueControl - присваиваем значние
            if (getFallBackValueToConceptName(yLevel.getConceptName()) != null)
                yLevel.getFactMap().forEach((key, value) -> {

                                value.setValue(getFallBackValueToConceptName(yLevel.getConceptName()));
                            }
                );
        }

    }

    /**
     * Присвоения FallBackValue концепта всем ее занчениям конкретного года
     * Лучше использовать после метода setFallBackValue
     *
     * @param yLevel
     */
    public void setFallBackValue(String xKey, YLevel yLevel) {

        for (DefaultValuesControl defaultValuesControl : defaultValuesControlList) {
            for (XbrlFactVariable factVariable : defaultValuesControl.getXbrlFactVariableList()) {
                if (yLevel.getConceptName().equals(factVariable.getConceptExpression())) {
                    // A new Fact replaces any fact under xKey. If several controls hold the
                    // concept, the last one wins, unlike getFallBackValueToConceptName, where the
                    // first wins.
                    yLevel.getFactMap().put(xKey, new Fact(factVariable.getFallBackValue(), false, null, null, null, 0));
                }
            }
        }
    }

    /**
     * сохранение всех переменных с префиксом "DVC_"
     *
     * @param xbrlFormulaList
     */
    @Override
    public void addAllDefaultValuesControl(final List<XbrlFormula> xbrlFormulaList) {
        defaultValuesControlList = xbrlFormulaList.stream()
                //Отбираются контроли только с префиксом DVC_ и количеством переменных больше minNumberFacts
                .filter(xbrlFormula -> StringUtils.startsWithIgnoreCase(xbrlFormula.getName(), prefix)
                        && xbrlFormula.getFactVariables().size() > minNumberFacts)
                .map(xbrlFormula -> transDefaultValueControl(xbrlFormula))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private DefaultValuesControl transDefaultValueControl(final XbrlFormula xbrlFormula) {
        DefaultValuesControl defaultValuesControl = new DefaultValuesControl();
        try {
            defaultValuesControl.setName(xbrlFormula.getName());
            defaultValuesControl.setMessage(xbrlFormula.getLabel());
            defaultValuesControl.setRoleSystemId(xbrlFormula.getRoleId());
            //fallbackValue берется в методе set
            defaultValuesControl.setXbrlFactVariableList(xbrlFormula.getFactVariables());
            defaultValuesControl.setXbrlGeneralVariableList(xbrlFormula.getGeneralVariables());
        } catch (Exception e) {
            // The partly filled control is still returned after a failure, so it stays in the
            // list.
            log.warn("Error converting xbrlFormula(" + xbrlFormula.getName() + ") to defaultValuesControl. \n" + e.getMessage());
        }

        return defaultValuesControl;
    }

    public List<DefaultValuesControl> getDefaultValuesControlList() {
        return defaultValuesControlList;
    }

}
