package ru.ixravik.xbrl.core.model.presentation_definition;

import java.util.List;

import lombok.Data;

/**
 * Запрос структурированного представления роли: код роли, порядок осей и признак пропуска
 * проверки размера.
 */
@Data
public class StructuredViewRequest {
    private String code;
    private List<String> direction;
    private boolean dontCheckSize;
}
