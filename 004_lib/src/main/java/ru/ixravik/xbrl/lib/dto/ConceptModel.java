/*
 * Jackson DTO for a concept entry of a header item. Each mapped field is read from its camelCase
 * name or its capitalised alias, and unknown JSON properties are skipped.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConceptModel {
    /**
     * Excluded from JSON binding, so it stays null unless code sets it.
     */
    @JsonIgnore
    public String isOpen;

    @JsonProperty("isAbstract")
    @JsonAlias("IsAbstract")
    public boolean isAbstract;

    @JsonProperty("xbrlPeriod")
    @JsonAlias("XbrlPeriod")
    public XbrlPeriodType xbrlPeriod;

    @JsonProperty("tag")
    @JsonAlias("Tag")
    public String tag;

    @JsonProperty("headerItemId")
    @JsonAlias("HeaderItemId")
    public String headerItemId;

    @JsonProperty("fullName")
    @JsonAlias("FullName")
    public String fullName;

    @JsonProperty("aspect")
    @JsonAlias("Aspect")
    public String aspect;

    @JsonProperty("isConcept")
    @JsonAlias("IsConcept")
    public boolean isConcept;

}
