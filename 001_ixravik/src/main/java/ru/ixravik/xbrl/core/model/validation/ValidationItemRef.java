/*
 * Lombok @Data holder for one referenced item: href, source line, string properties and a context.
 */
package ru.ixravik.xbrl.core.model.validation;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ValidationItemRef {
    private String href;
    private Long sourceLine;
    private Map<String, String> propertyMap = new HashMap<>();
    private ValidationItemRefContext contextRef;
}
