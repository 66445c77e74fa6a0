/*
 * Jackson DTO for a period: a period type plus instant, start and end date strings, read from
 * camelCase or capitalised keys with unknown keys ignored; Lombok equality compares all four
 * fields.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeriodInstance {

    @JsonProperty("xbrlPeriodType")
    @JsonAlias({"XbrlPeriodType"})
    public XbrlPeriodType xbrlPeriodType;

    @JsonProperty("instant")
    @JsonAlias({"Instant"})
    public String instant;

    @JsonProperty("startDate")
    @JsonAlias({"StartDate"})
    public String startDate;

    @JsonProperty("endDate")
    @JsonAlias({"EndDate"})
    public String endDate;
}
