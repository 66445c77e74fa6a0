/*
 * Pairs a label with a map of variable bindings.
 */
package ru.ixravik.xbrl.converter.arelle.data.output;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ArgUnsatisfied {
    private String label;
    private Map<String, String> bindingVarMap = new HashMap<>();
}
