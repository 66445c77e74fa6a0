/*
 * Holds what a structured view of a presentation role needs to render and edit: column headers,
 * y-axis levels, the cell values, and string-keyed lookup maps for dimensions, members, periods,
 * concepts, types, patterns and filters. Lombok @Data generates getters, setters, equals, hashCode
 * and toString for every field, and Jackson renames the column and y-axis lists to "columns" and
 * "yAxis". Every collection field starts empty rather than null, so callers can add entries
 * without creating the collection first, while label, name and roleId stay null until set.
 */
package ru.ixravik.xbrl.core.model.presentation_definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.enums.AxisType;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRoleMember;

@Data
public class StructuredViewUIModel {
    @JsonProperty("columns")
    private List<ColumnHeader> columnList = new ArrayList<>();
    @JsonProperty("yAxis")
    private List<YLevel> yLevelList = new LinkedList<>();
    private String label;
    private String name;
    private Long roleId;
    private Map<String, String> dimensionsDefault = new HashMap<>();
    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();
    private Map<String, String> dimensionPattens = new HashMap<>();
    /**
     * Each entry carries its own X and Y hashes, computed from its aspects.
     */
    private List<StructuredViewValue> values = new LinkedList<>();
    private List<Pair<String, String>> dimensions = new ArrayList<>();
    /**
     * Each key maps to an ordered list of string/role-member pairs.
     */
    private Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = new HashMap<>();

    private List<Pair<String, String>> periods = new ArrayList<>();
    private Map<String, String> xsdTypes = new HashMap<>();
    private Map<String, String> patterns = new HashMap<>();
    private List<Pair<String, String>> concepts = new ArrayList<>();
    private Map<String, String> domains = new HashMap<>();

    /**
     * Apache Commons HashedMap is used here; callers see it only through the Map interface.
     */
    private Map<String, AxisType> dimensionsAxisType = new HashedMap<>();
    private Map<String, DataType> conceptDataTypes = new HashMap<>();
    private Map<String, PeriodType> conceptPeriodTypes = new HashMap<>();
    private Map<String,Long> filterIds = new HashMap<>();

    // The y axis is only read from JSON ("yAxis"), never written back
    @JsonIgnore
    public List<YLevel> getyLevelList() {
        // Returns the live list, so changes made by the caller change this model.
        return yLevelList;
    }
}
