package ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.exception.VisibilityControlException;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;

/**
 * Helpers that find the $-variables named in a check expression and resolve them to the formula's
 * variable descriptors.
 */
public class RequiredControlUtils {

    /**
     * Извлекает имена переменных ($имя) из выражения проверки
     *
     * @param expression выражение проверки
     * @return Переменные из проверок в ТОЛЬКО нижнем регистре, либо null, если переменных нет
     */
    public static List<String> getExpressionVariables(String expression) {


        // Stays null when nothing matches, so callers must check for null, not for an empty list.
        List<String> res = null;

        // The text is lowercased first, so only [a-z0-9_.-] needs matching; a name stops at any other
        // character, e.g. "$ab_c" yields "ab_c".
        Pattern p = Pattern.compile("\\$([a-z0-9_.-]+)");
        Matcher m = p.matcher(expression.toLowerCase(Locale.ROOT));

        while (m.find()) {
            if (res == null) {
                res = new ArrayList<>();
            }

            String aVar = m.group(1).toLowerCase();
            // Keeps first-occurrence order without repeats: "$A + $b + $a" gives [a, b].
            if (!res.contains(aVar)) {
                res.add(aVar);
            }

        }
        return res;
    }

    public static List<XbrlVariable> getVariables(String expression, XbrlFormula formula) {

        List<String> exvars = getExpressionVariables(expression);
        List<XbrlVariable> res = new ArrayList<>();
        if (exvars == null) {
            return res;
        }

        for (String vr : exvars) {
            // Results follow the expression's variable order; if several variables share a name
            // the first wins, and none matching throws.
            res.add(formula.getVariables().stream()
                    .filter(v -> StringUtils.equalsIgnoreCase(
                            v.getName().toLowerCase(Locale.ROOT),
                            vr.toLowerCase(Locale.ROOT))
                    ).findFirst().orElseThrow(() -> new VisibilityControlException("Ноль или несколько описателей переменной $" + vr)));


        }
        return res;
    }
}
