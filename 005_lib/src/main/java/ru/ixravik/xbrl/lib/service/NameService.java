/*
 * Binds the caller's name to whichever mapping constant holds the ${NAME} placeholder and returns
 * that single pair as a map.
 */
package ru.ixravik.xbrl.lib.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;

public class NameService {
    public static Map<String, String> resolveName(String name, JsonNode mapping) throws XbrlXmlConverterException {
        JsonNode constants = mapping.findValue("constants");
        if (constants == null) {
            return Collections.emptyMap();
        }
        Iterator<String> it = mapping.findValue("constants").fieldNames();
        Map<String, String> nameMap = new HashMap<>();
        while (it.hasNext()) {
            String tag = it.next();
            // The first constant whose text is ${NAME} wins. For example, constants
            // {"title":"${NAME}"} with name "Report" give {"title":"Report"}; if no constant
            // matches, the method throws.
            if (constants.get(tag).asText().equals("${NAME}")) {
                nameMap.put(tag, name);
                return nameMap;
            }
        }
        throw new XbrlXmlConverterException("В маппинге не найдено \"${NAME}\"");
    }



}
