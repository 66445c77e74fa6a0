package ru.ixravik.xbrl.core.model.frontControls.SummaryControls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;

/**
 * Одна часть дробного суммарного контроля (формула с префиксом SCF_) в представлении для фронта.
 */
@Data
public class SummaryControlDTO {

    private String name;

    private String message;

    private String subject;

    private String roleSystemId;

    // SummaryFractionElement.toString()
    private String typeSumElement;

    // Концепт переменных факта этой части
    private String axisConceptName;

    private List<String> expression = new ArrayList<>();

    // Имя переменной ("v2") -> переменная факта
    private Map<String, XbrlFactVariable> xbrlFactVariableMap = new HashMap<>();

}
