package ru.ixravik.xbrl.core.model;

import lombok.Data;

/**
 * Правило (формула) валидации, которое можно выбрать для запуска: его имя и метка.
 */
@Data
public class ValidationFormula {
    private String id;
    private String label;
}
