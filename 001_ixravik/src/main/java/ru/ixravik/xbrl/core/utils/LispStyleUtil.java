package ru.ixravik.xbrl.core.utils;

import java.util.List;

/**
 * Операции над списками в стиле Lisp.
 */
public class LispStyleUtil {

    /**
     * Голова списка; для пустого списка null. Тип результата берется из места вызова, так что
     * подходит и для списков без параметра типа.
     */
    @SuppressWarnings("unchecked")
    public static <T> T car(List<?> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return (T) list.get(0);
    }
}
