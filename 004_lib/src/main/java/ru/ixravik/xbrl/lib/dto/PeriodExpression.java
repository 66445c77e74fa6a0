/*
 * Jackson DTO for the period rules of a header item: a period type, a tag, and ids for the
 * duration bounds or an instant. The duration start is read from "durationStar" or
 * "DurationStarId".
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PeriodExpression {
    @JsonProperty("xbrlPeriodType")
    @JsonAlias("XbrlPeriodType")
    public XbrlPeriodType xbrlPeriodType;
    @JsonProperty("tag")
    @JsonAlias("Tag")
    public String tag;
    @JsonProperty("durationStar")
    @JsonAlias("DurationStarId")
    public String durationStartId;
    @JsonProperty("durationEnd")
    @JsonAlias("DurationEndId")
    public String durationEndId;
    @JsonProperty("instant")
    @JsonAlias("InstantId")
    public String instantId;
}
