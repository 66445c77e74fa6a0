package ru.ixravik.xbrl.core.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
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
     * A number is taken as epoch milliseconds, a string as the context's date format reads it (ISO-8601
     * or epoch milliseconds). A token that cannot be read gives null instead of failing the whole parse.
     */
    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        try {
            if (jsonParser.getCurrentToken() == JsonToken.VALUE_STRING) {
                return deserializationContext.parseDate(jsonParser.getText());
            }
            return new Date(jsonParser.getLongValue());
        } catch (Exception e) {
            return null;
        }
    }
}
