/*
 * A row node in a tree of table rows, carrying its title, indexes, aspect data, control settings
 * and a map of facts, with child rows in yLevelList. Jackson maps the node to and from JSON:
 * unknown properties become facts, facts are written back as top-level properties, and the child
 * rows travel under "items". After a tree is built, collectFullAspectListForEachYLevel fills each
 * node's fullAspectDataList from its ancestors.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;
import ru.ixravik.xbrl.core.model.frontControls.AlgorithmControl;
import ru.ixravik.xbrl.core.model.frontControls.FormatControl;
import ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl.RequiredValuesControl;
import ru.ixravik.xbrl.core.model.frontControls.controls.ControlContent;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlField;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class YLevel {
    @PackagePrivate
    String title;
    @PackagePrivate
    String tableIndex;
    @PackagePrivate
    String rcCode;
    @PackagePrivate
    String period;
    @JsonIgnore
    Integer rowspan;
    @JsonIgnore
    Integer level;
    @JsonIgnore
    Integer x;
    @JsonIgnore
    Integer y;
    NodeType nodeType;
    List<AspectData> aspectDataList = new ArrayList<>();
    List<AspectData> fullAspectDataList = new ArrayList<>();

    @JsonProperty("childAspectNodes")
    List<String> childAspectNodes;

    @JsonProperty("hash")
    String hash;

    /**
     * Any incoming JSON property with no matching field is stored here as a Fact under its
     * property name. The LinkedHashMap keeps the order in which the facts arrived.
     */
    @JsonAnySetter
    Map<String, Fact> factMap = new LinkedHashMap<>();

    @JsonProperty("items")
    List<YLevel> yLevelList = new LinkedList<>();

    boolean abstractNode;
    String mandatory;
    String conceptName;
    String documentation;
    RequiredValuesControl requiredValuesControl;
    @JsonProperty("visibilityControl")
    VisibilityControlField visibilityControlField;
    List<ControlContent> contentControls;
    List<VisibilityControlRole> visibilityControlRoles;
    List<String> dependentFields;
    List<AlgorithmControl> algorithmControls;
    List<FormatControl> formatControls;
    @JsonProperty("fallBackValue")
    String fallBackValue;

    /**
     * Writes each fact as a top-level property of this node's object, mirroring the any-setter so
     * that facts round-trip.
     */
    @JsonAnyGetter
    public Map<String, Fact> getFactMap() {
        return factMap;
    }

    @JsonIgnore
    public List<YLevel> getYLevelList() {
        return yLevelList;
    }

    public YLevel() {
    }

    /**
     * Shallow copy: the lists, fact map and control objects are shared with source, so adding a
     * child to the copy's yLevelList also adds it to the source's.
     */
    public YLevel(YLevel source) {
        this.title = source.title;
        this.tableIndex = source.tableIndex;
        this.period = source.period;
        this.rowspan = source.rowspan;
        this.level = source.level;
        this.x = source.x;
        this.y = source.y;
        this.nodeType = source.nodeType;
        this.aspectDataList = source.aspectDataList;
        this.fullAspectDataList = source.fullAspectDataList;
        this.childAspectNodes = source.childAspectNodes;
        this.hash = source.hash;
        this.factMap = source.factMap;
        this.yLevelList = source.yLevelList;
        this.abstractNode = source.abstractNode;
        this.rcCode = source.rcCode;
        this.mandatory = source.mandatory;
        this.conceptName = source.conceptName;
        this.documentation = source.documentation;
        this.requiredValuesControl = source.requiredValuesControl;
        this.visibilityControlField = source.visibilityControlField;
        this.contentControls = source.contentControls;
        this.visibilityControlRoles = source.visibilityControlRoles;
        this.dependentFields = source.dependentFields;
        this.algorithmControls = source.algorithmControls;
        this.formatControls = source.formatControls;
        this.fallBackValue = source.fallBackValue;
    }

    /**
     * Walks the tree depth-first and sets each node's full list to its parent's full list followed
     * by its own aspects. For example, with root [A], child [B] and grandchild [C], the grandchild
     * ends up with [A, B, C].
     */
    public static void collectFullAspectListForEachYLevel(List<YLevel> yLevels, YLevel parent) {
        for (YLevel yLevel : yLevels) {
            List<AspectData> newAspectDataList = new ArrayList<>();
            // Top-level rows are passed a null parent, so they get only their own aspects.
            if (parent != null)
                newAspectDataList.addAll(parent.getFullAspectDataList());
            newAspectDataList.addAll(yLevel.getAspectDataList());
            // A fresh list replaces the old one instead of appending, so running the method again
            // does not duplicate entries.
            yLevel.setFullAspectDataList(newAspectDataList);
            // The recursion comes after the set, so children read the parent's finished list.
            collectFullAspectListForEachYLevel(yLevel.getYLevelList(), yLevel);
        }
    }


}
