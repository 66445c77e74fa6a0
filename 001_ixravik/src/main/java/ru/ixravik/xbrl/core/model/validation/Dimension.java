/*
 * Pairs a dimension with one of its members.
 */
package ru.ixravik.xbrl.core.model.validation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пара измерение - значение (член оси).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Dimension {
    private String dimension;
    private String member;
}
