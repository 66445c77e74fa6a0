/*
 * Turns period codes into period strings by matching them to constants of MappingPeriod or
 * FormPeriod and calling that constant's resolve. Any failure surfaces as
 * XbrlXmlConverterException.
 */
package ru.ixravik.xbrl.lib.service;

import ru.ixravik.xbrl.lib.exception.PeriodParseException;
import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.model.FormPeriod;
import ru.ixravik.xbrl.lib.model.MappingPeriod;

public class PeriodService {
    public static String resolvePeriod(String duration) throws XbrlXmlConverterException {
        try {
            // A duration that names no MappingPeriod constant raises IllegalArgumentException
            // from valueOf; it is converted like PeriodParseException.
            return Enum.valueOf(MappingPeriod.class, duration).resolve(duration);
        } catch (PeriodParseException | IllegalArgumentException e) {
            throw new XbrlXmlConverterException("Не удалось записать периодичность");
        }
    }

    public static String resolveFormPeriod(String ref, String code) throws XbrlXmlConverterException {
        FormPeriod[] values = FormPeriod.values();
        for (FormPeriod f : values) {
            // Cyrillic Ф in the code is swapped for Latin F before it is compared with constant
            // names, so "Ф1" matches a constant named F1. The first match wins, and an unmatched
            // code throws.
            if (f.name().equals(code.replace("Ф", "F"))) {
                return f.resolve(ref);
            }
        }
        throw new XbrlXmlConverterException("Не удалось записать периодичность");
    }



}
