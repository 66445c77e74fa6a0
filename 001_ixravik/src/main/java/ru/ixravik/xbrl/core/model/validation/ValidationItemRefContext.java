/*
 * Holds the context of an item referenced by an Arelle validation log entry.
 */
package ru.ixravik.xbrl.core.model.validation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Контекст элемента, на который ссылается запись лога валидации Arelle.
 */
@Data
public class ValidationItemRefContext {
    private String name;
    private String entity;
    private String scheme;
    /**
     * The period dates are kept as plain strings, not parsed dates.
     */
    private String instant;
    private String startDate;
    private String endDate;
    /**
     * Starts as an empty list, never null, unless a setter replaces it.
     */
    private List<Dimension> dimensions = new ArrayList<>();
    private String dimensionsLabel;
}
