/*
 * Lombok @Data holder grouping validation aspect info by string key: one entry per key for
 * contexts, units and footnotes, a list per key for values.
 */
package ru.ixravik.xbrl.core.model.validation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ValidationLogInfo {
    private Map<String, ValidationAspectInfo> errorContextMap = new HashMap<>();
    private Map<String, List<ValidationAspectInfo>> errorValueMap = new HashMap<>();
    private Map<String, ValidationAspectInfo> errorUnitMap = new HashMap<>();
    private Map<String, ValidationAspectInfo> errorFootnoteMap = new HashMap<>();

    /**
     * Empties all four maps in place, keeping the same map instances.
     */
    public void clear() {
        errorContextMap.clear();
        errorUnitMap.clear();
        errorValueMap.clear();
        errorFootnoteMap.clear();
    }
}
