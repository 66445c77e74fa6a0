package ru.ixravik.xbrl.core.xbrl.import_export.enums;

/**
 * Тип аспекта ячейки table linkbase. The value is the aspect name as Arelle writes it.
 */
public enum AspectType {
    CONCEPT("concept"),
    DIMENSION("dimension"),
    PERIOD("period"),
    PARAMS_PERIOD("params period"), // period type, period instant, period start, period end
    TAG_LABEL("tag label"),
    MULTIPLY_BY("multiply by");

    private final String value;

    AspectType(String value) {
        this.value = value;
    }

    /**
     * Returns null for a value no constant has.
     */
    public static AspectType forValue(String value) {
        for (AspectType aspectType : values()) {
            if (aspectType.value.equalsIgnoreCase(value)) {
                return aspectType;
            }
        }
        return null;
    }

    public String toValue() {
        return value;
    }
}
