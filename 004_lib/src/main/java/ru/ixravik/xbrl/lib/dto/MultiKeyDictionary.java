/*
 * Jackson DTO whose values map is read from the JSON key "Values"; the keys map starts empty.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiKeyDictionary {
    private HashMap<Integer, String> keys = new HashMap<>();

    @JsonAlias("Values")
    public HashMap<String, UniDataTemplate> values = new HashMap<>();

}
