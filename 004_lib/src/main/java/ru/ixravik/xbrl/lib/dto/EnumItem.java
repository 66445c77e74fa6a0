/*
 * Jackson DTO for one allowed enumeration value. XsdSimple sorts items by order and writes
 * technicalLabel as the enumeration value. It builds the element id from value and uses label as
 * the annotation.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnumItem {

    @JsonProperty("value")
    @JsonAlias("Value")
    public String value;

    @JsonProperty("technicalLabel")
    @JsonAlias("TechnicalLabel")
    public String technicalLabel;

    @JsonProperty("label")
    @JsonAlias("Label")
    public String label;

    /**
     * Must be set for sorting in XsdSimple, because items are compared by this boxed value.
     */
    @JsonProperty("order")
    @JsonAlias("Order")
    public Integer order;

    /**
     * Jackson uses the no-argument constructor and then fills the public fields.
     */
    public EnumItem() {
    }

    public EnumItem(String value, String technicalLabel, String label, Integer order) {
        this.value = value;
        this.technicalLabel = technicalLabel;
        this.label = label;
        this.order = order;
    }

}
