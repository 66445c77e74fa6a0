/*
 * Tree node for one role's facts, linked both down to child nodes and up to its parent. It
 * serializes to JSON as a title, nested items and its fact-map entries, while the name and parent
 * stay out of the JSON.
 */
package ru.ixravik.xbrl.core.model;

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
@EqualsAndHashCode(exclude = "roleFactParent")
public class RoleFact {

    @JsonIgnore
    private String name;

    @JsonProperty("title")
    private String label;

    @JsonProperty("items")
    private List<RoleFact> roleFactList = new LinkedList<>();

    @JsonIgnore
    private RoleFact roleFactParent;

    private Map<String, String> factMap = new LinkedHashMap<>();

    /**
     * Each factMap entry becomes its own top-level JSON property next to title and items, not a
     * nested object.
     */
    @JsonAnyGetter
    public Map<String, String> getFactMap() {
        return factMap;
    }

    @Override
    @JsonIgnore
    public String toString() {
        // Only the parent's name is printed, or an empty string at the root, which avoids endless
        // recursion back through the parent's child list.
        return "RoleFact{" +
                "name='" + name + '\'' +
                ", roleFactList=" + roleFactList +
                ", roleFactParent='" + (roleFactParent == null ? "" : roleFactParent.getName()) + '\'' +
                ", factMap=" + factMap +
                '}';
    }
}
