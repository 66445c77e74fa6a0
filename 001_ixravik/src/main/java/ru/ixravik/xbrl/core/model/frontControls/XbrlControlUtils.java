package ru.ixravik.xbrl.core.model.frontControls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.exception.VisibilityControlException;
import ru.ixravik.xbrl.core.exception.XbrlControlUtilsException;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;

public class XbrlControlUtils {

    public static ComparisonOperator extractOperator(final String expr) {
        // String.matches anchors each operator pattern to the whole expression.
        return Arrays.stream(ComparisonOperator.values())
                .filter(op -> expr.matches(op.getForMatch()))
                .distinct()
                .collect(VisibilityControlUtils.toSingleOrException("operator", expr));
    }



    public static List<String> getExpressionVariables(final String expression) {
        List<String> res = null;
        Pattern p = Pattern.compile("\\$([a-z0-9_.-]+)");
        // Returns null rather than an empty list when there is no "$" name. Only [a-z0-9_.-]
        // characters are taken, so "$my_var" yields "my_var". Names are lower-cased and listed once
        // each, in order of first use, e.g. "$A eq $a or $B" gives ["a", "b"].
        Matcher m = p.matcher(expression.toLowerCase(Locale.ROOT));
        while (m.find()) {
            if (res == null) {
                res = new ArrayList<>();
            }
            String aVar = m.group(1).toLowerCase();
            if (!res.contains(aVar)) {
                res.add(aVar);
            }
        }
        return res;
    }

    public static List<XbrlVariable> getVariables(final String expression, final XbrlFormula formula) {
        List<XbrlVariable> res = new ArrayList<>();
        List<String> exprVars = getExpressionVariables(expression);
        for (String vr : exprVars == null ? new ArrayList<String>() : exprVars) {
            // The first formula variable whose name matches, ignoring case, is taken. If none
            // matches, XbrlControlUtilsException is thrown.
            res.add(formula.getVariables().stream()
                            .filter(v -> StringUtils.equalsIgnoreCase(
                                    v.getName().toLowerCase(Locale.ROOT),
                                    vr.toLowerCase(Locale.ROOT)))
                            .findFirst()
                            .orElseThrow(() -> new XbrlControlUtilsException("Ноль или несколько описателей переменной $" + vr)));
        }
        return res;
    }

    public static Rule getRule(final XbrlFormula formula, final XbrlVariable expressionVar, final String fFragment) {
        Rule rule = null;
        //на вход пришли формульные фрагменты типа: $YandexTax, $VAT
        List<XbrlVariable> vars = getVariables(fFragment, formula);
        // A fragment must name exactly one variable. When it names neither a fact nor a general
        // variable, null is returned.
        if (vars.size() != 1) {
            throw new VisibilityControlException("error parsing formula fragment {" + fFragment + "} of {" + expressionVar.getExpression() + "}");
        }
        if (vars.get(0) instanceof XbrlFactVariable) {
            rule = getRuleOfFactVariable((XbrlFactVariable) vars.get(0), expressionVar);
        }
        if (vars.get(0) instanceof XbrlGeneralVariable) {
            rule = getRuleOfGeneralVariable((XbrlGeneralVariable) vars.get(0), expressionVar, formula);
        }
        return rule;
    }

    /**
     * получение правила из общей переменной
     * общая переменная может быть двух типов: 1) XbrlGeneralVariable 2) XbrlFactVariable
     * **/
    private static Rule getRuleOfGeneralVariable(XbrlGeneralVariable genVar, XbrlVariable parent, XbrlFormula formula) {
        Rule rule = null;
        String expr;
        //на вход пришли формульные фрагменты типа: $YandexTax, $VAT
        expr = genVar.getExpression();
        List<XbrlVariable> ruleVars = VisibilityControlUtils.getVariables(expr, formula);
        if (ruleVars.size() != 1) {
            throw new VisibilityControlException("error parsing formula field expression " + "{" + expr + "}. Expected 1 variable. Found " + ruleVars.size());
        }
        // This is an exact class check, so a subclass of XbrlGeneralVariable is not followed here,
        // while the fact branch below uses instanceof. A general variable naming another general
        // variable is followed down to a fact variable, and the same parent is passed so the
        // operator still comes from the outer expression.
        if (ruleVars.get(0).getClass().equals(XbrlGeneralVariable.class)) {
            rule = getRuleOfGeneralVariable((XbrlGeneralVariable) ruleVars.get(0), parent, formula);
            /*Поиск пути к taxonomy*/
            if (formula.getXbrlReport() != null) {
                String xsdPath = formula.getXbrlReport().getXbrlPackage().getPathToXsd();
                //.. нельзя сохранить в бд -> путь преобразуется в http-адрес
                if (xsdPath.startsWith("..")) {
                    xsdPath = "http:/" + xsdPath.substring(2);
                }
                rule.setValue(xsdPath);
            }
        }
        if (ruleVars.get(0) instanceof XbrlFactVariable) {
            rule = getRuleOfFactVariable((XbrlFactVariable) ruleVars.get(0), genVar);
        }

        return rule;
    }

    /**
     * получение правила из переменной формулы
     **/
    private static Rule getRuleOfFactVariable(final XbrlFactVariable factVar, final XbrlVariable parent) {
        Rule rule = new Rule();
        //ставится id правила учет того что в формуле может быть несколько переменных в одном условии
        rule.setRuleID(parent.getName());
        rule.setField(factVar.getConceptExpression());

        ComparisonOperator op = VisibilityControlUtils.extractOperator(parent.getExpression());
        rule.setOperator(op);
        //сохранение значений влияющих на переключатель (условия, разделенные через or)
        for (String val : parent.getExpression().split(ExpressionOperator.OR.getForSplit())) {
            //вместо split, можно разобраться с регексом
            if (!val.matches(op.getForMatch())) {
                throw new VisibilityControlException("Values array has different operators. Expected " + op.getFormulaSign() + " in " + val);
            }
            String rightExpr = val.split(op.getForSplit())[1];
            //из правой части берется значение в кавычках
            rule.getValues().add(rightExpr.replaceFirst("[^\"]*\"([^\"]*)\"[^\"]*", "$1"));
        }
        return rule;
    }


}
