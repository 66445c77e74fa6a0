/*
 * Jackson DTO for one node of a header tree, with nested children and cell constraints.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.EqualsAndHashCode;

@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(of = "id")
public class HeaderItem {
    @JsonProperty("id")
    @JsonAlias("Id")
    public String id;

    @JsonProperty("rcCode")
    @JsonAlias("RcCode")
    public String rcCode;

    @JsonProperty("label")
    @JsonAlias("Label")
    public String label;

    @JsonProperty("factName")
    @JsonAlias("FactName")
    public String factName;

    @JsonProperty("periodExpressions")
    @JsonAlias("PeriodExpressions")
    public List<PeriodExpression> periodExpressions;

    @JsonProperty("children")
    @JsonAlias("Children")
    public List<HeaderItem> children;

    @JsonProperty("constraint")
    @JsonAlias("Constraint")
    public Constraint constraint;

    @JsonProperty("concept")
    @JsonAlias("Concept")
    public ConceptModel concept;

    @JsonProperty("concepts")
    @JsonAlias("Concepts")
    public List<ConceptModel> concepts;

    @JsonProperty("order")
    @JsonAlias("Order")
    public Integer order;

    /**
     * Bound only from the JSON key "Level", because there is no camelCase property name.
     */
    @JsonAlias("Level")
    public Integer conceptLevel;

    /**
     * The fields marked JsonIgnore are never read from JSON and stay null until code assigns them;
     * sortLevelOrderKey starts as an empty string instead.
     */
    @JsonIgnore
    public Integer level;

    @JsonProperty("isAbstract")
    @JsonAlias("IsAbstract")
    public boolean isAbstract;

    @JsonIgnore
    public HeaderItem parentHeaderItem;

    @JsonIgnore
    public String sortLevelOrderKey = "";

}
