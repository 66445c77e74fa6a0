package ru.ixravik.xbrl.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Представление значения свойства
 */
public class PropertyValue {
    /**
     * Значение свойства. Может равняться null, если свойство является составным и его подсвойства расположены
     * в {@link #propertyMap}
     */
    private String value;
    /**
     * Справочник подсвойств свойства
     */
    private Map<String, PropertyValue> propertyMap = new HashMap<>();
}
