/*
 * Builds the Y-axis row tree of a table for the frontend, as JSON through Jackson. Each row holds
 * its own aspect data, its nested rows and the facts of its cells. Any JSON property without a
 * declared field goes into factMap through the any-setter, and the any-getter writes those entries
 * back as top-level properties. After the tree is built, collectFullAspectListForEachYLevel gives
 * each row the aspect data of all its ancestors plus its own.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class YLevel {
    String title;
    String xTitle;                                      //столбец с заголовками для оси X
    String rcCode;

    String period;

    @JsonIgnore
    @Setter
    @Getter
    private boolean parentFirst = true;         //parent-child или child-parent

    @JsonIgnore
    private Integer rowspan;
    @JsonIgnore
    private Integer level;
    @JsonIgnore
    private Integer x;
    @JsonIgnore
    private Integer y;
    private NodeType nodeType;
    private List<AspectData> aspectDataList = new ArrayList<>();

    @JsonIgnore
    @Setter
    @Getter
    private List<AspectData> fullAspectDataList = new ArrayList<>();        //список AspectData по направлению от корня до текущей строки

    @Getter
    @Setter
    @JsonProperty("childAspectNodes")
    private List<String> childAspectNodes;

    @Getter
    @Setter
    @JsonProperty("hash")
    private String hash;

    @JsonAnySetter
    private Map<String, Fact> factMap = new LinkedHashMap<>();      //ключом является hash строки с AspectData столбца

    @JsonProperty("items")
    private List<YLevel> yLevelList = new LinkedList<>();          //список вложенных уровней

    @Setter
    @Getter
    private boolean abstractNode;

    @JsonAnyGetter
    public Map<String, Fact> getFactMap() {
        return this.factMap;
    }

    @JsonIgnore
    public List<YLevel> getYLevelList() {
        return this.yLevelList;
    }

    //конструктор копирования
    public YLevel(YLevel yLevel) {
        // Copies references, so the lists, factMap and nested rows are shared with the source, and
        // a change made through either object is seen by both. xTitle is not copied and stays
        // null, and parentFirst keeps its default of true.
        this.title = yLevel.title;
        this.period = yLevel.period;
        this.rowspan = yLevel.rowspan;
        this.level = yLevel.level;
        this.x = yLevel.x;
        this.y = yLevel.y;
        this.nodeType = yLevel.nodeType;
        this.aspectDataList = yLevel.aspectDataList;
        this.fullAspectDataList = yLevel.fullAspectDataList;
        this.childAspectNodes = yLevel.childAspectNodes;
        this.hash = yLevel.hash;
        this.factMap = yLevel.factMap;
        this.yLevelList = yLevel.yLevelList;
        this.abstractNode = yLevel.abstractNode;
        this.rcCode = yLevel.rcCode;
    }

    public YLevel() {

    }

    /**
     * Works depth-first. Each row gets a new list made of the parent's full list followed by its
     * own aspect data, and only then are its children visited, so the parent's list is ready when
     * they read it. Pass null as parent for the top rows. For example, top row A with [a1] gets
     * [a1], and its child B with [b1, b2] gets [a1, b1, b2].
     */
    public static void collectFullAspectListForEachYLevel(List<YLevel> yLevels, YLevel parent) {
        for (YLevel yLevel : yLevels) {
            // A fresh list for each row keeps sibling rows from appending to one shared list.
            List<AspectData> newAspectDataList = new ArrayList<>();
            if (parent != null) {
                newAspectDataList.addAll(parent.getFullAspectDataList());
            }
            newAspectDataList.addAll(yLevel.getAspectDataList());
            yLevel.setFullAspectDataList(newAspectDataList);
            collectFullAspectListForEachYLevel(yLevel.getYLevelList(), yLevel);
        }

    }

    public void setXTitle(String xTitle) {
        this.xTitle = xTitle;
    }

    public void setAbstractNode(boolean abstractNode) {
        this.abstractNode = abstractNode;
    }

    public void setFactMap(Map<String, Fact> factMap) {
        this.factMap = factMap;
    }

    public void setPeriod(String xbrl) {
        this.period = xbrl;
    }

    public void setRcCode(String rcCode) {
        this.rcCode = rcCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
