/*
 * Carries one reference of a validation result: its href, source line, free-form properties and
 * period context.
 */
package ru.ixravik.xbrl.converter.model.validation;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ValidationItemRef {

  private String href;

  private Long sourceLine;

  private Map<String,String> propertyMap = new HashMap<>();

  private ValidationItemRefContext contextRef;
}
