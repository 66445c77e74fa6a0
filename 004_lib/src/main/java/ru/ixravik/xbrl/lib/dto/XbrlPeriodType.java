/*
 * Period kinds of a template, read from the JSON strings "instant", "duration" and "context".
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum XbrlPeriodType {
    @JsonProperty("instant")
    INSTANT,

    @JsonProperty("duration")
    DURATION,

    @JsonProperty("context")
    CONTEXT
}
