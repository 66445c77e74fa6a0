package ru.ixravik.xbrl.core.model;

import lombok.Data;

/**
 * Элемент перечисления из справочной роли dim.xml: имя концепта, его метка и порядок.
 */
@Data
public class DimEnum {
    private String name;
    private String label;
    private float order;
}
