/*
 * Holds one slice of a table for the frontend: its title, label id and aspect data, the tree of
 * Y-axis rows, the XY levels and the column headers. Jackson names the last three yAxis, xyAxis
 * and xyColumns in JSON.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

/**
 * Класс для представления осей X и Z в формате, пригодном для отображения на фронтенде
 */
@EqualsAndHashCode
@ToString
@Setter
@Getter
public class ZLevel {
    private String title;
    private String labelId;
    private List<AspectData> aspectDataList = new ArrayList<>();
    @JsonProperty("yAxis")
    private List<YLevel> yLevelList = new LinkedList<>();
    @JsonProperty("xyAxis")
    private List<XYLevel> xyLevelList = new ArrayList<>();
    @JsonProperty("xyColumns")
    private List<ColumnHeader> xyColumnList = new ArrayList<>();

    @JsonIgnore
    public List<YLevel> getYLevelList(){
        return this.yLevelList;
    }
}
