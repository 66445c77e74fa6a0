package ru.ixravik.xbrl.lib.service;

import ru.ixravik.xbrl.lib.exception.PeriodParseException;
import ru.ixravik.xbrl.lib.model.MappingPeriod;

public class DateService {
    /**
     * Returns the start date of the period named by duration (a MappingPeriod) that ends on
     * period; a duration that names no MappingPeriod is a PeriodParseException.
     */
    public static String resolveDate(String duration, String period) throws PeriodParseException {
        try {
            return MappingPeriod.valueOf(duration).resolve(period);
        } catch (IllegalArgumentException e) {
            throw new PeriodParseException("Неизвестный период: " + duration);
        }
    }
}
