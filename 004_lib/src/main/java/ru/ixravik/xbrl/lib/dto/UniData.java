/*
 * Describes one cell read from JSON: its concept, cell data type and period, and the explicit and
 * typed dimension members that place it. Each property is accepted with either a lowercase or a
 * capitalized first letter.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class UniData {

    /**
     * Both member lists start empty, so JSON that omits them still leaves lists that callers can
     * iterate.
     */
    @JsonProperty("typedMembers")
    @JsonAlias("TypedMembers")
    public List<TMember> typedMembers = new ArrayList<>();

    @JsonProperty("explicitMembers")
    @JsonAlias("ExplicitMembers")
    public List<Member> explicitMembers = new ArrayList<>();

    @JsonProperty("concept")
    @JsonAlias("Concept")
    public String concept;

    @JsonProperty("cellDataType")
    @JsonAlias("CellDataType")
    public CellDataType cellDataType;

    @JsonProperty("period")
    @JsonAlias("Period")
    public PeriodInstance period;

}
