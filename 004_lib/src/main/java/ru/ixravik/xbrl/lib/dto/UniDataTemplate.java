/*
 * Extends the cell description with a period type, a tag and labels read from JSON. It also adds
 * ignored fields that TreeBasedTable.calculateUniDataExtraFields derives from the header trees.
 * tryToFindMember chooses between the typed and explicit member lists and returns the first member
 * whose dimension and value names end with the suffixes taken from the axis name and value.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;
import ru.ixravik.xbrl.lib.model.xsd.PeriodXpath;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UniDataTemplate extends UniData {

    @JsonProperty("xbrlPeriodType")
    @JsonAlias("XbrlPeriodType")
    public XbrlPeriodType xbrlPeriodType;

    @JsonProperty("tag")
    @JsonAlias("Tag")
    public String tag;

    /**
     * This and the other JsonIgnore fields are never read from or written to JSON, and they stay
     * null until calculateUniDataExtraFields fills them.
     */
    @JsonIgnore
    public Constraint conceptConstraint;

    @JsonIgnore
    public Integer conceptOrder;

    @JsonIgnore
    public PeriodXpath conceptPeriodXpath;

    @JsonProperty("label")
    @JsonAlias("Label")
    public String label;

    @JsonProperty("preferredLabel")
    @JsonAlias("PreferredLabel")
    public String preferredLabel = "";

    @JsonIgnore
    public String rcCode;

    /**
     * Holds the sort key of the concept's header item, such as "2000002_2001001_", which orders
     * templates by their position on the axes.
     */
    @JsonIgnore
    public String conceptLevel;

    public Member tryToFindMember(String axeName, TypeValue axeValue) {
        // The typed list is searched only when the value has a non-empty type and the axis name
        // ends with "Taxis". Every other case goes to the explicit list.
        return !axeValue.getType().isEmpty() && axeName.endsWith("Taxis") ? findTMember(axeName, axeValue) :
                findMember(axeName, axeValue);
    }

    private TMember findTMember(String axeName, TypeValue axeValue) {
        // Names match by suffix after the first "_". For example, "ab_Axis" needs a name ending in
        // "Axis". Without "_", the whole string is used. The first match wins. Once
        // TMember.fillPrefixes has made the shared type "prefix:Domain", the part after ":" is used.
        List<TMember> tMembers = typedMembers.stream()
                .filter(tMem -> tMem.dimension.name.endsWith(axeName.substring(axeName.indexOf("_") + 1)) &&
                        tMem.domain.name.endsWith(axeValue.getType().substring(axeValue.getType().indexOf(axeValue.getPrefixedName().isEmpty() ? "_" : ":") + 1)))
                .collect(Collectors.toList());

        return tMembers.isEmpty() ? null : tMembers.get(0);
    }

    /**
     * Without a type, the value name must end with the part of getValue after the first "_", or
     * after the first ":" when the prefixed name is non-empty. With a type, it must end with the
     * part of the type after the first "_". Returns the first match, or null.
     */
    private Member findMember(String axeName, TypeValue axeValue) {
        List<Member> members =  explicitMembers.stream()
                .filter(mem -> mem.dimension.name.endsWith(axeName.substring(axeName.indexOf("_") + 1)) &&
                        // Once Member.fillPrefixes has run on the shared value, it reads "prefix:Member".
                        (axeValue.getType().isEmpty() ? mem.value.name
                                .endsWith(axeValue.getValue().substring(axeValue.getValue().indexOf(axeValue.getPrefixedName().isEmpty() ? "_" : ":") + 1)) :
                                mem.value.name.endsWith(axeValue.getType().substring(axeValue.getType().indexOf("_") + 1))))
                .collect(Collectors.toList());

        return members.isEmpty() ? null : members.get(0);
    }
}
