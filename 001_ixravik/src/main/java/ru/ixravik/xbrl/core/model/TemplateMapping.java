/*
 * Holds aspect-data lookups keyed three ways: by code, by role through two further nested string
 * keys, and by z-dimension name.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

/**
 * Template mapping read from JSON.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateMapping {
    /**
     * Linked maps return keys in the order they were added.
     */
    private Map<String, List<AspectData>> codesAspectData = new LinkedHashMap<>();
    private Map<String, Map<String, Map<String, List<AspectData>>>> rolesAspectData = new LinkedHashMap<>();
    /**
     * As first built, this map compares keys without regard to case. Lookups ignore case, keys
     * differing only in case share one entry, and iteration runs in sorted order.
     */
    private Map<String, AspectData> zDimensions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Map<String, List<AspectData>> getCodesAspectData() {
        return codesAspectData;
    }

    public Map<String, Map<String, Map<String, List<AspectData>>>> getRolesAspectData() {
        return rolesAspectData;
    }

    public Map<String, AspectData> getZDimensions() {
        return zDimensions;
    }
}
