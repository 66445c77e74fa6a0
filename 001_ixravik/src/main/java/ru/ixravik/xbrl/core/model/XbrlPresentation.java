/*
 * Holds presentation link roles keyed by string, kept in insertion order.
 */
package ru.ixravik.xbrl.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class XbrlPresentation {

    private Map<String, PresentationLinkRole> roleMap = new LinkedHashMap<>();

}
