package ru.ixravik.delta.pped.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Дата, сдвинутая на days дней (отрицательное значение - назад); исходная дата не меняется.
     */
    public static Date addDays(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    /**
     * Год даты в часовом поясе по умолчанию.
     */
    public static Integer getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
