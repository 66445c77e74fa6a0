package ru.ixravik.xbrl.core.model.xbrl_content;

/**
 * Тип периода контекста или концепта: на дату (instant) или за период (duration).
 * Stored by name (EnumType.STRING).
 */
public enum PeriodType {
    INSTANT("instant"),
    DURATION("duration");

    private final String value;

    PeriodType(String value) {
        this.value = value;
    }

    /**
     * Accepts the XBRL spelling ("instant") and the stored name ("INSTANT"); anything else gives
     * null.
     */
    public static PeriodType forValue(String value) {
        for (PeriodType periodType : values()) {
            if (periodType.value.equalsIgnoreCase(value)) {
                return periodType;
            }
        }
        return null;
    }
}
