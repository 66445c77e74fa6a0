/*
 * Holds one table's data as a Jackson-mapped bean: labels, period and z-axis values, column
 * headers, x and y root nodes and hashes, dimension defaults, enumerations and a visibility
 * control. Lombok's @Data generates accessors, equals, hashCode and toString, and Jackson
 * annotations rename or hide some fields in the JSON.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;

@Data
public class TLBUiModel {

    private String label;
    private String name;
    private Long roleId;

    @Getter(onMethod_ = {@JsonIgnore})
    @JsonProperty("periods")
    Set<String> periodSet = new LinkedHashSet<>();

    /**
     * Same pattern as periodSet, under the JSON name zAxises.
     */
    @Getter(onMethod_ = {@JsonIgnore})
    @JsonProperty("zAxises")
    Set<String> zSet = new LinkedHashSet<>();

    /**
     * The JSON name period sits close to periods above, so keep the two apart when renaming.
     */
    @Getter(onMethod_ = {@JsonIgnore})
    @JsonProperty("period")
    List<PeriodLevel> periodLevelList = new LinkedList<>();

    @JsonProperty("columns")
    private List<ColumnHeader> columnList = new ArrayList<>();

    private List<String> xRootAspectNodes;
    private List<String> yRootAspectNodes;
    private String yRootHash;
    private String xRootHash;
    /**
     * For boolean fields already prefixed with is, Lombok keeps the name, so the accessors are
     * isXRcCodePresent and setXRcCodePresent.
     */
    private boolean isXRcCodePresent;
    private boolean isYRcCodePresent;

    @Deprecated
    @JsonIgnore
    private String filePath;

    /**
     * Starts as an empty map, so it reads as empty rather than null until a setter replaces it.
     */
    private Map<String, String> dimensionsDefault = new HashMap<>();

    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();

    private Map<String, String> dimensionPattens = new HashMap<>();

    private TableLinkBaseStructure staticStructure;

    @JsonProperty("visibilityControl")
    private VisibilityControlRole visibilityControlRole;


}
