/*
 * Holds table link roles keyed by string, kept in insertion order.
 */
package ru.ixravik.xbrl.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class XbrlFactTable {

    private Map<String, TableLinkRole> roleMap = new LinkedHashMap<>();

}
