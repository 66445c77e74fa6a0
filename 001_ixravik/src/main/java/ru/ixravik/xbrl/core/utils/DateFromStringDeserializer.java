package ru.ixravik.xbrl.core.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Date;

public class DateFromStringDeserializer extends StdDeserializer<Date> {

    protected DateFromStringDeserializer() {
        this(null);
    }

    protected DateFromStringDeserializer(Class<Date> date) {
        super(date);
    }

    /**
     * The value is taken as epoch milliseconds. Any token that cannot be read as a long gives null
     * instead of failing the whole parse.
     */
    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        try {
            return new Date(jsonParser.getLongValue());
        } catch (Exception e) {
            return null;
        }
    }
}
