package ru.ixravik.xbrl.core.model.frontControls;

import lombok.Data;

/**
 * Контроль формата (формула с префиксом FC_): концепт, к которому он относится, и сообщение формулы.
 */
@Data
public class FormatControl {

    private String name;

    private String message;

    // Концепт первой переменной факта формулы
    private String subject;

    private String roleSystemId;

}
