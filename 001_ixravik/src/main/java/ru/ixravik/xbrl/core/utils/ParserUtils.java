package ru.ixravik.xbrl.core.utils;

import java.util.Map;

/**
 * Класс содержит некоторые служебные методы, используемые для работы с данными спарсенных тегов
 */
public class ParserUtils {

    /**
     * Возвращает значение по указанному ключу
     *
     * @param attributes    атрибуты тега
     * @param attributeName имя заданного атрибута
     * @return значение
     */

    public static String getAttributeValue(Map<String, String> attributes, String attributeName) {
        String entryValue = null;
        if (attributes != null && !attributes.isEmpty()) {
            // Keys are compared ignoring case. Null comes back for a null or empty map, a missing
            // key, or a null value.
            Map.Entry<String, String> aEntry = attributes.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(attributeName)).findFirst().orElse(null);
            if (aEntry != null) {
                entryValue = aEntry.getValue();
            }
            return entryValue;
        }
        return null;
    }

}
