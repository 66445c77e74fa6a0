/*
 * Mutable holder mapping string keys to presentation link roles, with Lombok-generated accessors
 * and equality.
 */
package ru.ixravik.xbrl.converter.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class XbrlPresentation {
    private Map<String, PresentationLinkRole> roleMap;

    public XbrlPresentation() {
        // LinkedHashMap keeps roles in insertion order whenever the map is iterated.
        roleMap = new LinkedHashMap<>();
    }
}
