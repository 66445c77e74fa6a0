/*
 * Makes a flat copy of one Y-axis row for JSON output. It keeps the row's titles, aspect data,
 * hash and facts, but not its nested rows, layout values, period or parentFirst. As in YLevel,
 * unknown JSON properties go into factMap, and the any-getter writes them back as top-level
 * properties.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
public class YLevelTitle {
    String title;
    String rcCode;
    String xTitle;

    private NodeType nodeType;
    private List<AspectData> aspectDataList = new ArrayList<>();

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

    @Setter
    @Getter
    private boolean abstractNode;

    @JsonAnyGetter
    public Map<String, Fact> getFactMap() {
        return this.factMap;
    }

    //конструктор копирования
    public YLevelTitle(YLevel y) {
        // A null source leaves every field at its default: empty aspect lists, an empty factMap,
        // null strings and false for abstractNode.
        if (y==null){
            return;
        }
        // References are copied, so the lists, childAspectNodes and factMap stay shared with the
        // source row.
        this.title = y.getTitle();
        this.rcCode = y.getRcCode();
        this.xTitle = y.getXTitle();
        this.nodeType = y.getNodeType();
        this.aspectDataList = y.getAspectDataList();
        this.fullAspectDataList = y.getFullAspectDataList();
        this.childAspectNodes = y.getChildAspectNodes();
        this.hash = y.getHash();
        this.factMap = y.getFactMap();
        this.abstractNode = y.isAbstractNode();
    }

    public YLevelTitle(){

    }


}
