/*
 * Holds one dimension value with an optional embedded schemaValue code and a mutable list of child
 * pairs. When schemaValue is set, the level and the displayed text are computed from the value
 * string, not taken from the stored fields.
 */
package ru.ixravik.xbrl.core.model;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class DimensionValuePair {

    private final String dimension;
    private final String schemaValue;
    private final String value;
    private final String hash;
    private final int level;
    private List<DimensionValuePair> childList = new LinkedList<>();

    /**
     * Overrides the Lombok getter. When the code is present, the level is the number of characters
     * before it divided by six. For example, 12 leading characters before "A1" give level 2. A
     * value that lacks the code gives 0.
     */
    public int getLevel() {
        if (schemaValue == null) {
            return level;
        } else {
            int indexOfSchemaValue = value.indexOf(schemaValue);
            if (indexOfSchemaValue == -1) {
                return 0;
            } else {
                var spaces = value.substring(0, indexOfSchemaValue);
                return spaces.length() / 6;
            }
        }
    }

    /**
     * Strips everything up to the end of the code plus one separator. For example, "      A1 Foo"
     * with code "A1" gives index 6 and end 9, so the result is "Foo". A missing code or an empty
     * tail returns "".
     */
    public String getClearedValue() {
        if (schemaValue == null) {
            return value;
        } else {
            int indexOfSchemaValue = value.indexOf(schemaValue);
            if (indexOfSchemaValue == -1) {
                return "";
            } else {
                // +1 значит, что надо добавить еще пробел - разделитель кода и значения
                int schemaEnd = indexOfSchemaValue + schemaValue.length() + 1;
                if (value.length() <= schemaEnd) {
                    return "";
                } else {
                    return value.substring(schemaEnd);
                }
            }
        }

    }


    private DimensionValuePair(String dimension, String schemaValue, String value, String hash, int level) {
        this.dimension = dimension;
        this.schemaValue = schemaValue;
        this.value = value;
        this.hash = hash;
        this.level = level;
    }

    public static DimensionValuePair of(String dimension, String schemaValue, String value, String hash, int level) {
        return new DimensionValuePair(dimension, schemaValue, value, hash, level);
    }

}
