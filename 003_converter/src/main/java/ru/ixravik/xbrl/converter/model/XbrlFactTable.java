/*
 * Mutable holder mapping string keys to table link roles, with Lombok-generated accessors and
 * equality.
 */
package ru.ixravik.xbrl.converter.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class XbrlFactTable {
    private Map<String, TableLinkRole> roleMap;

    public XbrlFactTable() {
        // LinkedHashMap keeps roles in insertion order whenever the map is iterated.
        roleMap = new LinkedHashMap<>();
    }
}
