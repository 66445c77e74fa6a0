/*
 * Decides which report roles, table members and stored values are visible or allowed by evaluating
 * visibility controls, and removes stored values that no visible role accepts. notVisibleRoles
 * evaluates each role's own control, and isFactVisibleFromRoot and isFactAppropriateFromRoot
 * resolve a role's table structure. checkFactByFunc then walks that structure's Y-axis hierarchy,
 * combining member visibility with content controls. eraseAllExcessValues repeats
 * eraseExcessValues, which reads every stored value, finds its roles and deletes it when none
 * accepts it. The summary, algorithm and format builders turn formulas into front-end control
 * descriptors; on any exception they log and return null.
 */
package ru.ixravik.xbrl.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;
import ru.ixravik.xbrl.core.model.frontControls.AlgorithmControl;
import ru.ixravik.xbrl.core.model.frontControls.FormatControl;
import ru.ixravik.xbrl.core.model.frontControls.Rule;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControlService;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControlUtils;
import ru.ixravik.xbrl.core.model.frontControls.controls.ControlContent;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

@Service
public class VisibilityControlsServiceImpl implements VisibilityControlsService {
    private static final Logger log = LoggerFactory.getLogger(VisibilityControlsServiceImpl.class);

    /**
     * The report service loads saved values that control conditions read. The value CRUD service
     * lists and recreates values. The edit service maps a value to its role system ids and deletes
     * values.
     */
    private final XbrlReportService xbrlReportService;
    private final XbrlValueCrudService xbrlValueCrudService;
    private final EditXbrlService editXbrlService;

    public VisibilityControlsServiceImpl(XbrlReportService xbrlReportService, XbrlValueCrudService xbrlValueCrudService, EditXbrlService editXbrlService) {
        this.xbrlReportService = xbrlReportService;
        this.xbrlValueCrudService = xbrlValueCrudService;
        this.editXbrlService = editXbrlService;
    }

    @Override
    public List<String> notVisibleRoles(XbrlReport xbrlReport) {
        return xbrlReport.getXbrlReportRoles().stream()
                .filter(xbrlReportRole -> !calculateControlExpressionResult(xbrlReportRole.getVisibilityControlRole()))
                .map(XbrlReportRole::getRoleId)
                .collect(Collectors.toList());
    }

    @Override
    public XbrlReportRole roleFromId(XbrlReport xbrlReport, String roleId) {
        // Matches ignoring case and returns the first role found, or null when none matches.
        return xbrlReport.getXbrlReportRoles().stream().filter(xbrlReportRole -> StringUtils.equalsIgnoreCase(roleId, xbrlReportRole.getRoleId()))
                .findFirst().orElse(null);
    }

    public XbrlReportRole roleFromSystemId(XbrlReport xbrlReport, String roleId) {
        // Same lookup as roleFromId but on the system id; getStructureFromRoleCode uses it for
        // codes starting with "http".
        return xbrlReport.getXbrlReportRoles().stream()
                .filter(xbrlReportRole -> StringUtils.equalsIgnoreCase(roleId, xbrlReportRole.getSystemId()))
                .findFirst().orElse(null);
    }

    @Override
    public Boolean isFactVisibleFromRoot(XbrlReport xbrlReport, List<AspectData> codeAspectData, String roleCode) {
        // Сначала проверяется видимость раздела
        if (notVisibleRoles(xbrlReport).stream().anyMatch(notVisibleRole -> StringUtils.equalsIgnoreCase(roleCode, notVisibleRole))) {
            return false;
        }
        return isFactAppropriateFromRoot(xbrlReport, codeAspectData, roleCode, null);
    }

    /**
     * A null value means only member visibility is checked; a non-null value must also pass the
     * content controls of the member that holds the fact.
     */
    public Boolean isFactAppropriateFromRoot(XbrlReport xbrlReport, List<AspectData> codeAspectData, String roleCode, String value) {
        AspectCellData valueAspectData = new AspectCellData(codeAspectData);
        TableLinkBaseStructure tableLinkBaseStructure = getStructureFromRoleCode(xbrlReport, roleCode);
        if (tableLinkBaseStructure == null) {
            return null;
        }
        return checkFactByFunc(valueAspectData, tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList(), value);
    }

    @Override
    public void eraseAllExcessValues(XbrlReport xbrlReport) {
        // Repeat erasing passes until nothing is erased, at most cycleLimit times
        int cycleLimit = 10;
        int cycleCount = 1;
        // Each pass recomputes hidden roles and rereads all values, so a later pass sees the
        // effect of earlier deletions and recreations. With cycleCount starting at 1,
        // eraseExcessValues runs at most ten times.
        while (cycleCount <= cycleLimit && eraseExcessValues(xbrlReport) != 0) {
            cycleCount++;
        }
    }

    @Override
    public SummaryControl summaryControlFromFormula(XbrlFormula xbrlFormula) {
        SummaryControl res = new SummaryControl();
        try {
            res.setName(xbrlFormula.getName());
            res.setMessage(xbrlFormula.getLabel());

            List<XbrlVariable> rootVariables = VisibilityControlUtils.getVariables(xbrlFormula.getExpression(), xbrlFormula);
            //1. summary variable - содержит факт в explicit dimension
            //2. addendum - факты в типизированной оси
            if (rootVariables.size() < 2) {
                throw new Exception("в выражении (expression) суммарного контроля должно быть 2 и более переменных");
            }
            XbrlVariable summaryRootVariable = rootVariables.get(0);
            List<XbrlVariable> addendumVariables = rootVariables.subList(1, rootVariables.size());

            XbrlFactVariable summaryFact = getSummaryFact(xbrlFormula, summaryRootVariable);
            res.setSummaryConcept(summaryFact.getExplicitDimension());
            for (XbrlVariable aVar : addendumVariables) {
                XbrlFactVariable addendumFact = getSummaryFact(xbrlFormula, aVar);
                res.getAddendumConceptsList().add(addendumFact.getTypedDimension());
            }
            // The subject comes from the formula's first fact variable, so a formula without fact
            // variables fails here and yields null.
            res.setSubject(xbrlFormula.getFactVariables().get(0).getConceptExpression());
            res.setRoleSystemId(xbrlFormula.getRoleId());
            return res;
        } catch (Exception e) {
            log.error("Summary control not created " + xbrlFormula.getName() + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public SummaryControlService transSummaryControlServis(XbrlFormula xbrlFormula) {
        SummaryControlService sumControlServis = new SummaryControlService();
        try {
            sumControlServis.setName(xbrlFormula.getName());
            sumControlServis.setMessage(xbrlFormula.getLabel());
            sumControlServis.setRoleSystemId(xbrlFormula.getRoleId());

            List<XbrlVariable> rootVariables = VisibilityControlUtils.getVariables(xbrlFormula.getExpression(), xbrlFormula);
            if (rootVariables.size() < 2) {
                throw new Exception("в выражении (expression) суммарного контроля должно быть 2 и более переменных");
            }

            for (XbrlVariable xbrlVariable : rootVariables) {
                sumControlServis.addExpression(xbrlVariable.getExpression());
                getSummaryFactAll(xbrlFormula, xbrlVariable).stream().forEach(
                        xbrlFactVariable -> sumControlServis.addXbrlFactVariable(xbrlFactVariable)
                );
            }
            return sumControlServis;
        } catch (Exception e) {
            log.error("Summary control not created " + xbrlFormula.getName() + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Throws unless the variable's expression resolves to exactly one variable, and that variable
     * is a fact variable.
     */
    private XbrlFactVariable getSummaryFact(XbrlFormula xbrlFormula, XbrlVariable summaryVariable) throws Exception {
        List<XbrlVariable> summaryFactVariables = getSummaryFactVariables(summaryVariable, xbrlFormula);
        if (summaryFactVariables.size() != 1) {
            throw new Exception("переменная " + summaryVariable + " должна содержать одну переменную с фактом");
        }
        XbrlVariable summaryFactVariable = summaryFactVariables.get(0);
        if (!(summaryFactVariable instanceof XbrlFactVariable)) {
            throw new Exception("переменная " + summaryFactVariable.getName() + " должна быть типа FactVariable");
        }
        return (XbrlFactVariable) summaryFactVariable;
    }

    private List<XbrlFactVariable> getSummaryFactAll(XbrlFormula xbrlFormula, XbrlVariable summaryVariable) throws Exception {
        // An empty list passes and returns empty. A single non-fact variable rejects the whole
        // list.
        List<XbrlVariable> summaryFactVariables = getSummaryFactVariables(summaryVariable, xbrlFormula);
        for (XbrlVariable xbrlVariable : summaryFactVariables) {
            if (!(xbrlVariable instanceof XbrlFactVariable)) {
                throw new Exception("переменная " + xbrlVariable.getName() + " должна быть типа FactVariable");
            }
        }

        return summaryFactVariables.stream().map(factVariable -> (XbrlFactVariable) factVariable)
                .collect(Collectors.toList());
    }

    @NotNull
    private List<XbrlVariable> getSummaryFactVariables(XbrlVariable summaryVariable, XbrlFormula xbrlFormula) throws Exception {
        // Resolves the variables named in this variable's own expression against the formula's
        // definitions, one level below the root expression.
        List<XbrlVariable> summaryFactVariables = VisibilityControlUtils.getVariables(summaryVariable.getExpression(), xbrlFormula);
        return summaryFactVariables;
    }

    @Override
    public AlgorithmControl algorithmControlFromFormula(XbrlFormula xbrlFormula) {
        AlgorithmControl res = new AlgorithmControl();
        try {
            res.setName(xbrlFormula.getName());
            res.setMessage(xbrlFormula.getLabel());
            res.setSubject(xbrlFormula.getFactVariables().get(0).getConceptExpression());
            res.setRoleSystemId(xbrlFormula.getRoleId());
            return res;
        } catch (Exception e) {
            log.error("Algorithm control not created " + xbrlFormula.getName());
            return null;
        }
    }

    @Override
    public FormatControl formatControlFromFormula(XbrlFormula xbrlFormula) {
        FormatControl res = new FormatControl();
        try {
            res.setName(xbrlFormula.getName());
            res.setMessage(xbrlFormula.getLabel());
            res.setSubject(xbrlFormula.getFactVariables().get(0).getConceptExpression());
            res.setRoleSystemId(xbrlFormula.getRoleId());
            return res;
        } catch (Exception e) {
            log.error("Format control not created " + xbrlFormula.getName());
            return null;
        }
    }

    /**
     * @param xbrlReport
     * @param roleCode   - system id of the role (starting with "http") or its role id
     * @return table structure of the role, or null if the role is not found
     */
    @Nullable
    private TableLinkBaseStructure getStructureFromRoleCode(XbrlReport xbrlReport, String roleCode) {
        // The "http" prefix test ignores case. Either lookup returns null for an unknown code,
        // which the caller reports as an unresolved role.
        XbrlReportRole role = StringUtils.startsWithIgnoreCase(roleCode, "http") ?
                roleFromSystemId(xbrlReport, roleCode) :
                roleFromId(xbrlReport, roleCode);
        if (role == null) {
            // не найдена роль со значением roleCode
            log.info("Не найден раздел(роль): " + roleCode);
            return null;
        }
        return role.unpackTableLinkBaseStructure();
    }

    /**
     * Check match of Hierarchy Aspects with Fact Aspects
     * <P>
     * Function does not check the fact, it checks hierarchy to find the Fact's location
     *
     * @param member member of Hierarchy structure
     * @param fact   member of incoming fact
     * @return true if match of both is found
     */
    private boolean memberEqualsFact(AxisMemberHierarchy member, AspectCellData fact) {
        // Only the concept aspect is compared, so dimensions are ignored. The first member in walk
        // order whose concept matches is taken as the fact's location. A missing concept on either
        // side gives false.
        AspectCellData hierarchyAspectData = new AspectCellData(member.getAspectDataList());

        // Comparing just for concepts right now
        AspectData fromStructure = hierarchyAspectData.getConcept();
        AspectData fromUpload = fact.getConcept();

        if ((fromStructure != null) && (fromUpload != null)) {
            // Assuming case insensitive match
            return StringUtils.equalsIgnoreCase(fromStructure.getAspectValue(), fromUpload.getAspectValue());
        }
        return false;
    }

    /**
     * Check if we must show (disable) form items regarding this control
     *
     * @param visibilityControl set of rules
     * @return true if form is visible and false otherwise
     */
    private boolean calculateControlExpressionResult(VisibilityControl visibilityControl) {
        // Загрузка заранее сохранённых данных для условий
        xbrlReportService.fetchVisibilitySavedValues(visibilityControl);

        if (visibilityControl == null) {   // control not applicable now
            return true;
        }

        Boolean expressionResult = null;

        for (List<String> exprList : visibilityControl.getExpressions()) {

            List<Rule> rules = visibilityControl.getRules().
                    entrySet().
                    stream().
                    filter(entry -> exprList.contains(entry.getKey())).
                    map(Map.Entry::getValue).
                    collect(Collectors.toList());

            boolean andResult = true;

            for (Rule rule : rules) {
                // A rule holds when the operator is "=" (ignoring case) and the values list
                // contains the value. With any other operator it holds when the value is absent.
                boolean ruleResult = rule.getOperator().equalsIgnoreCase("=") == rule.getValues().contains(rule.getValue());

                // No short-circuit is used, so every rule of the entry is evaluated and order does
                // not affect the result.
                andResult = ruleResult && andResult;

            }

            expressionResult = (expressionResult == null) ? andResult : (andResult || expressionResult);
        }

        return (expressionResult != null && expressionResult);
    }

    /**
     * Если хоть одно поле аспекта имеет тип Dimension, то ось считаем открытой
     *
     * @param current  иерархия структуры
     */
    private boolean isOpenAxis(AxisMemberHierarchy current) {
        return current.getAspectDataList().stream().anyMatch(aspectData -> aspectData.getType().equals(AspectType.DIMENSION));
    }

    /**
     * Evaluates the member's field control; a member without one counts as visible.
     */
    private boolean memberVisible(AxisMemberHierarchy axisMemberHierarchy) {
        return calculateControlExpressionResult(axisMemberHierarchy.getVisibilityControlField());
    }

    /**
     * Checks the value against the content controls that currently apply to the member
     */
    private boolean valueAppropriate(String value, AxisMemberHierarchy axisMemberHierarchy) {
        boolean result = true;
        // value  == null; a member without content controls (none in the taxonomy) takes any value
        if (value == null || axisMemberHierarchy.getContentControls() == null) return result;
        // value by  value comparison
        for (ControlContent cc : axisMemberHierarchy.getContentControls()) {
            // ControlContent is evaluated with the same rule logic as a visibility control,
            // deciding whether this content list currently applies.
            if (!calculateControlExpressionResult(cc)) {
                continue;
            }
            // An applicable control with no match leaves false, and only a later applicable
            // control containing the value can restore true.
            result = false;
            if (cc.getContent().stream().anyMatch(s -> StringUtils.equalsIgnoreCase(s, value))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Depth-first walk that returns null when the fact is not located in this list or below it.
     * Reaching an open member returns true at once, before its visibility or any later sibling is
     * examined. At the matching member, its visibility and the value check are combined. Each
     * ancestor then ANDs its own visibility on the way up. For example, a hidden parent over a
     * visible, matching child gives false.
     */
    private Boolean checkFactByFunc(AspectCellData fact, List<AxisMemberHierarchy> hierarchyList, String value) {
        Boolean result = null;
        for (AxisMemberHierarchy axisMemberHierarchy : hierarchyList) {
            // Если ось открыта, то всё
            if (isOpenAxis(axisMemberHierarchy)) {
                result = true;
                break;
            }
            // 1. Состояние текущей оси с учетом VisibilityControl
            boolean currentValid = memberVisible(axisMemberHierarchy);
            // 2.  Значение по operator и values ContentControls
            List<AxisMemberHierarchy> childMembers = axisMemberHierarchy.getAxisMemberHierarchyList();
            if (memberEqualsFact(axisMemberHierarchy, fact)) {
                // если факт найден на уровне текущей иерархии
                result = currentValid && valueAppropriate(value, axisMemberHierarchy);
                break; // разрываем цикл
            }
            // если не найден - назад к возврату
            if (childMembers == null || childMembers.isEmpty()) {
                // A leaf without a match moves on to the next sibling; result is still null here,
                // because every non-null result leads to a break.
                continue;
            }
            // Если есть дочерние - идем вглубь
            result = checkFactByFunc(fact, childMembers, value);
            // если уровнем ниже решение принято
            if (result != null) {
                // A decision found lower down is final for this level, so later siblings are not
                // visited.
                result = result && currentValid;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true only when valueRoles is non-empty and each of its entries occurs in the
     * hidden-role list.
     */
    private boolean allRolesOfValueAreNotVisible(List<String> notVisibleRoles, List<String> valueRoles) {
        // The copy keeps the caller's list unchanged. removeAll drops every occurrence, so
        // duplicate role ids do not matter.
        List<String> rolesToCheck = new ArrayList<>(valueRoles);
        if (!rolesToCheck.isEmpty()) {
            rolesToCheck.removeAll(notVisibleRoles);
            return rolesToCheck.isEmpty();
        }
        return false;
    }

    /**
     * Deletes values that are not appropriate in any of their roles
     *
     * @param xbrlReport
     * @return number of deleted values
     */
    private int eraseExcessValues(XbrlReport xbrlReport) {
        int result = 0;
        List<String> notVisibleRoles = notVisibleRoles(xbrlReport);
        List<XbrlValue> values = xbrlValueCrudService.list();
        for (XbrlValue xbrlValue : values) {
            // The aspect list is unpacked lazily, so it is filled before the hierarchy walk reads
            // it.
            if (xbrlValue.getAspectDataList() == null) {
                xbrlValue.unpackAspectDataList();
            }
            boolean valueIsAppropriate = false;
            List<String> roleSystemIds = editXbrlService.rolesByValue(xbrlValue);
            // Если всех роли значения лежат в не видимых разделах
            if (!allRolesOfValueAreNotVisible(notVisibleRoles, roleSystemIds)) {
                for (String roleSystemId : roleSystemIds) {
                    Boolean v = isFactAppropriateFromRoot(xbrlReport, xbrlValue.getAspectDataList(), roleSystemId, xbrlValue.getValue());
                    // A null result (role not found or fact not located) counts as not
                    // appropriate; one accepting role is enough. && binds before ||, so this reads
                    // as valueIsAppropriate || (v != null && v).
                    valueIsAppropriate = valueIsAppropriate || v != null && v;
                }
            }

            // если значение не подходит
            if (!valueIsAppropriate) {
                log.info("Очистка значения: {} = {}", xbrlValue.getElementName(), xbrlValue.getValue());
                // 1. удаляем значение
                editXbrlService.deleteXbrlValue(xbrlValue);
                // the placement member is swapped to the other one and stored again
                if ("iss-mem-int:Rasmeshenie_Uchrezdenie_1".equals(xbrlValue.getValue())) {
                    xbrlValue.setValue("iss-mem-int:Rasmeshenie_Uchrezdenie_2");
                    // The recreated value still counts toward the pass total, so the outer loop
                    // runs another pass that checks the new value in turn.
                    xbrlValueCrudService.create(xbrlValue);
                } else if ("iss-mem-int:Rasmeshenie_Uchrezdenie_2".equals(xbrlValue.getValue())) {
                    xbrlValue.setValue("iss-mem-int:Rasmeshenie_Uchrezdenie_1");
                    xbrlValueCrudService.create(xbrlValue);
                }
                result++;
            }
        }
        return result;
    }
}
