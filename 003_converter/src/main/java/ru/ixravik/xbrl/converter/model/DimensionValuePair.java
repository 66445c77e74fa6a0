/*
 * Tree node for a dimension value: dimension, schema code, original label, hash, level and
 * children. With a schema code set, level and cleaned label are computed from that code's position
 * in the label.
 */
package ru.ixravik.xbrl.converter.model;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class DimensionValuePair {
    // отсчёт с 0
    public int getLevel() {
        // Without a schema code the level given at creation is used unchanged.
        if (schemaValue == null) {
            return  level;
        }

        // ищем позицию первого вхождения в value значения элемента в атрибуте label

        int indexOfSchemaValue = value.indexOf(schemaValue);

        // не нашли - значит отступов нет
        if (indexOfSchemaValue == -1) {
            return 0;
        }

        String spaces = value.substring(0, indexOfSchemaValue);
        // Every six leading characters count as one level: for value "      ABC/Loans" with
        // schemaValue "ABC" the code starts at 6, so 6 / 6 gives level 1; five spaces give 0.
        return spaces.length() / 6; // длина отступа в виде пробелов
    }

    public String getClearedValue() {
        if (schemaValue == null) {
            return value;
        }

        int indexOfSchemaValue = value.indexOf(schemaValue);

        // не нашли
        if (indexOfSchemaValue == -1) {
            return "";
        }

        // +1 - слэш
        int schemaEnd = indexOfSchemaValue + schemaValue.length() + 1;

        // For "      ABC/Loans", schemaEnd is 6 + 3 + 1 = 10, so "Loans" is returned; a label
        // ending at or before the separator yields an empty string.
        if (value.length() <= schemaEnd) {
            return "";
        }

        return value.substring(schemaEnd);
    }

    private final String dimension;
    private final String schemaValue; // код значения из схемы
    private final String value; // оригинальный label при загрузке
    private final String hash;
    private final int level;

    public List<DimensionValuePair> getChildList() {
        return childList;
    }

    public void setChildList(List<DimensionValuePair> childList) {
        this.childList = childList;
    }

    private List<DimensionValuePair> childList = new LinkedList<>();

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
