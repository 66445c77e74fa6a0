package ru.ixravik.xbrl.core.model.frontControls;

import lombok.Data;

/**
 * Контроль алгоритма (формула с префиксом AC_): концепт, к которому он относится, и сообщение формулы.
 */
@Data
public class AlgorithmControl {

    private String name;

    private String message;

    // Концепт первой переменной факта формулы
    private String subject;

    private String roleSystemId;

}
