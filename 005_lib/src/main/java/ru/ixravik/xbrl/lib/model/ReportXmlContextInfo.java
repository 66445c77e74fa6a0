package ru.ixravik.xbrl.lib.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Describes one context: facts whose descriptions are equal share it. axis holds
 * "dimension|member" entries, taxis "dimension|elementName" with taxisValue as the element's text,
 * duration the MappingPeriod of a period context (null for an instant).
 */
@Data
@Builder
public class ReportXmlContextInfo {
    private String razdel;
    private List<String> axis;
    private String taxis;
    private String taxisValue;
    private String duration;
}
