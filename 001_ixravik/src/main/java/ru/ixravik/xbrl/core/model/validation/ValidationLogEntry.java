/*
 * Lombok @Data holder for one validation log record: code, level, message texts, attributes, an
 * unsatisfied-argument object and referenced items.
 */
package ru.ixravik.xbrl.core.model.validation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import ru.ixravik.xbrl.core.arelle.data.output.ArgUnsatisfied;

@Data
public class ValidationLogEntry {
    private String code;
    private String level;
    private String message;
    private String messageLabel;
    private Map<String, String> messageAttributeMap = new HashMap<>();
    private ArgUnsatisfied argUnsatisfied;
    /**
     * Starts empty, never null, so callers can append refs directly.
     */
    private List<ValidationItemRef> validationItemRefList = new LinkedList<>();
}
