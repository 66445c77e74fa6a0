/*
 * Jackson DTO for a cell's input rules. inputType selects the CellType used for the XSD base type
 * and label. restrictions maps each facet kind to its text value, such as a pattern or a minimum.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Constraint {

    @JsonProperty("nativeType")
    @JsonAlias("NativeType")
    public String nativeType;

    @JsonProperty("enumId")
    @JsonAlias("EnumId")
    public String enumId;

    @JsonProperty("extensionListName")
    @JsonAlias("ExtensionListName")
    public String extensionListName;

    @JsonProperty("inputType")
    @JsonAlias("InputType")
    public CellType inputType;

    @JsonProperty("restrictions")
    @JsonAlias("Restrictions")
    public HashMap<RestrictionType, String> restrictions;
}
