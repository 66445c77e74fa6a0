/*
 * JAXB adapter between ISO text such as yyyy-MM-dd and LocalDate; text in another format makes
 * unmarshal throw DateTimeParseException.
 */
package ru.ixravik.delta.pped.model.xml;

import java.time.LocalDate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Дата в формате ISO (yyyy-MM-dd) в XML метаданных.
 */
public class LocalDateAdapter extends XmlAdapter<String, LocalDate> {

    @Override
    public LocalDate unmarshal(String value) {
        return LocalDate.parse(value);
    }

    @Override
    public String marshal(LocalDate value) {
        return value.toString();
    }
}
