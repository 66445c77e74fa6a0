package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateMapping {
    private Map<String, List<AspectData>> codesAspectData = new LinkedHashMap<>();      // [конкрет. код строки] -> [line, column, AspectData, AspectData, ...]
    private Map<String, Map<String, Map<String, List<AspectData>>>> rolesAspectData = new LinkedHashMap<>();   // [код шаблона] -> [код конкрет. строки] -> [line, column, AspectData, AspectData,...]
    /**
     * Lookups ignore case; keys differing only in case share one entry, and a later put replaces
     * the value but keeps the first key.
     */
    private Map<String, AspectData> zDimensions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);      // [рус. наименование оси, без учёта регистра] -> AspectData

    public TemplateMapping() {
    }
}
