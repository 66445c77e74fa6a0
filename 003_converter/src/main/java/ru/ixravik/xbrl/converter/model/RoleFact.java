/*
 * Tree node for JSON output, where the label is written as "title" and the child nodes as "items".
 * Jackson's @JsonAnyGetter spreads the fact map's entries into the node's own properties. The
 * parent link is left out of JSON and out of equals/hashCode, so neither walks back up the tree.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class RoleFact {
    @JsonIgnore
    private String name;
    @JsonProperty("title")
    private String label;
    @JsonProperty("items")
    private List<RoleFact> roleFactList = new LinkedList<>();
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private RoleFact roleFactParent;
    private Map<String, String> factMap = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String,String> getFactMap(){
        return factMap;
    }

    /**
     * Prints only the parent's name, or an empty string when there is no parent. Printing the
     * parent itself would recurse back into this node through the parent's child list.
     */
    @Override
    @JsonIgnore
    public String toString() {
        return "RoleFact{" +
                "name='" + name + '\'' +
                ", roleFactList=" + roleFactList +
                ", roleFactParent='" + (roleFactParent == null ? "" : roleFactParent.getName()) + '\'' +
                ", factMap=" + factMap +
                '}';
    }
}
