/*
 * Groups four string-keyed maps of ValidationAspectInfo, one for each of contexts, values, units
 * and footnotes, that can be emptied together for reuse.
 */
package ru.ixravik.xbrl.converter.model.validation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ValidationLogInfo {

    private Map<String, ValidationAspectInfo> errorContextMap = new HashMap<>();
    /**
     * Unlike the other three maps, each key here holds a list, so one key can carry several
     * entries.
     */
    private Map<String, List<ValidationAspectInfo>> errorValueMap = new HashMap<>();
    private Map<String, ValidationAspectInfo> errorUnitMap = new HashMap<>();
    private Map<String, ValidationAspectInfo> errorFootnoteMap = new HashMap<>();

    /**
     * Empties the maps in place, so references already taken through the getters see them emptied.
     */
    public void clear() {
        errorContextMap.clear();
        errorUnitMap.clear();
        errorValueMap.clear();
        errorFootnoteMap.clear();
    }

}
