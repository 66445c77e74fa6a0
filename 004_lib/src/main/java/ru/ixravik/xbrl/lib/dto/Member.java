/*
 * Links a header item to a dimension and its value, each a qualified name, and turns those names
 * into prefixed forms. Equality uses only headerItemId, dimension and value. The fields marked
 * JsonIgnore are filled by code rather than by JSON.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.EqualsAndHashCode;
import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;

@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(of = {"headerItemId", "dimension", "value"})
public class Member {
    @JsonProperty("headerItemId")
    @JsonAlias("HeaderItemId")
    public String headerItemId;

    @JsonProperty("dimension")
    @JsonAlias("Dimension")
    public StorageXmlQualifiedName dimension;

    @JsonProperty("value")
    @JsonAlias("Value")
    public StorageXmlQualifiedName value;

    @JsonIgnore
    public Integer level;

    @JsonIgnore
    public Integer order;

    @JsonIgnore
    public Constraint constraint;

    @JsonIgnore
    public String label;

    @JsonIgnore
    public List<EnumItem> enumItems;

    @JsonIgnore
    public String rcCode;

    @JsonIgnore
    public String sortLevelOrderKey;

    // Sets the TypeValue's prefixed dimension name and value only when its prefixed name is still
    // empty. dimension, value and the TypeValue's strings must be non-null.
    public void fillPrefixes(TypeValue typeValue, String axeName, TreeBasedTable treeBasedTable) {
        boolean isShortDim = dimension.name.equals(axeName);
        boolean isShortVal;
        boolean isEnum = false;

        String dimensionPrefix = "";
        String valuePrefix = "";


        // признак перечисления определяется по имени значения
        if (typeValue.getType().isEmpty()
                || !value.name.endsWith(typeValue.getType().substring(typeValue.getType().indexOf("_") + 1))) {
            isShortVal = value.name.equals(typeValue.getValue());
        } else {
            isShortVal = false;
            isEnum = true;
        }


        // Finds the prefixes whose namespace URI equals each namespace; if several match, the last
        // one seen wins, and if none match the prefix stays empty, giving ":Name".
        for (String prefix : treeBasedTable.namespaces.keySet()) {
            if (treeBasedTable.namespaces.get(prefix).equals(dimension.namespace))
                dimensionPrefix = prefix;
            if (treeBasedTable.namespaces.get(prefix).equals(value.namespace)) {
                valuePrefix = prefix;
            }
        }

        if (typeValue.getPrefixedName().isEmpty()) {
            typeValue.setPrefixedName(
                    dimensionPrefix + ":" + (isShortDim ? axeName : axeName.substring(axeName.indexOf("_") + 1)));

            // Enumerated values keep their value unchanged; other values get the prefix, and a
            // long value also loses its text up to the first underscore.
            if (!isEnum) {
                typeValue.setValue(
                        valuePrefix + ":" + (isShortVal ? typeValue.getValue() : typeValue.getValue().substring(
                                typeValue.getValue().indexOf("_") + 1)));
            }
        }


    }
}
