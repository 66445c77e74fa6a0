package ru.ixravik.xbrl.core.model.frontControls;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Условие контроля: поле (концепт), оператор в виде для фронта ("=", "!=", "contains"),
 * допустимые значения и сохраненное в отчете значение поля.
 */
@Data
public class Rule {

    private String ruleID;

    private String field;

    private String operator;

    private List<String> values = new ArrayList<>();

    // Значение поля из отчета, заполняется перед проверкой
    private String value;

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setOperator(ComparisonOperator operator) {
        this.operator = operator.jsonSign;
    }
}
