package ru.ixravik.xbrl.lib.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import ru.ixravik.xbrl.lib.exception.PeriodParseException;

/**
 * Durations a mapping variable names in "duration": a month (m) or a quarter (q) that ends on the
 * report date.
 */
public enum MappingPeriod {
    m {
        @Override
        LocalDate startDate(LocalDate endDate) {
            return endDate.withDayOfMonth(1);
        }
    },
    q {
        @Override
        LocalDate startDate(LocalDate endDate) {
            return endDate.withMonth((endDate.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
        }
    };

    abstract LocalDate startDate(LocalDate endDate);

    /**
     * Gives the start date (yyyy-MM-dd) of the period that ends on period (yyyy-MM-dd).
     */
    public String resolve(String period) throws PeriodParseException {
        try {
            return startDate(LocalDate.parse(period, DateTimeFormatter.ofPattern("yyyy-MM-dd"))).toString();
        } catch (DateTimeParseException e) {
            throw new PeriodParseException("Неверная дата периода: " + period);
        }
    }
}
