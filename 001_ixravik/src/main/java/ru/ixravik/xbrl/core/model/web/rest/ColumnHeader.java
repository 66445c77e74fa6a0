/*
 * Describes one column header of a table exchanged as JSON, forming a tree in which each header
 * holds its nested headers under the "columns" key. Lombok's @Data generates the accessors,
 * equals, hashCode and toString, while the hand-written setters carry @JsonProperty so Jackson
 * binds those keys on input. Besides its layout (caption, colspan, x, y), each header carries its
 * aspect data and its attached algorithm, format and summary controls.
 */
package ru.ixravik.xbrl.core.model.web.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import ru.ixravik.xbrl.core.model.frontControls.AlgorithmControl;
import ru.ixravik.xbrl.core.model.frontControls.FormatControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControlDTO;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Data
public class ColumnHeader
{
    private String dataField;
    private String caption;
    private String rcCode;
    private Integer colspan; // когда несколько ячеек объединено
    private Integer x;
    private Integer y;
    private String dimension;
    
    @JsonProperty("columns") // вложенный список колонок
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ColumnHeader> columnList = new ArrayList();
    
    @JsonProperty("childAspectNodes")
    private List<String> childAspectNodes;
    
    @JsonProperty("hash")
    private String hash;
    
    /**
     * Starts empty so callers can add to it without a null check, though the setter may replace it
     * with null.
     */
    private List<AspectData> aspectDataList = new ArrayList<>();
    
    private List<AspectData> fullAspectDataList = new ArrayList<>();
    
    private boolean abstractNode;
    private String documentation;
    private List<AlgorithmControl> algorithmControls = new ArrayList<>();
    private List<FormatControl> formatControls = new ArrayList<>();
    private List<SummaryControl> summaryControls = new ArrayList<>();
    private List<SummaryControlDTO> summaryControlsDTO = new ArrayList<>();

    /**
     * Replaces the whole list, so an explicit null under "columns" leaves columnList null instead
     * of empty.
     */
    @JsonProperty("columns")
    public void setColumnList(List<ColumnHeader> columnList)
    {
        this.columnList = columnList;
    }
    
    @JsonProperty("childAspectNodes")
    public void setChildAspectNodes(List<String> childAspectNodes)
    {
        this.childAspectNodes = childAspectNodes;
    }
    
    public List<AspectData> getAspectDataList()
    {
        return aspectDataList;
    }

    public void setAspectDataList(List<AspectData> aspectDataList)
    {
        this.aspectDataList = aspectDataList;
    }

    public List<AspectData> getFullAspectDataList()
    {
        return fullAspectDataList;
    }

    public void setFullAspectDataList(List<AspectData> fullAspectDataList)
    {
        this.fullAspectDataList = fullAspectDataList;
    }
    
    public String getHash()
    {
        return hash;
    }

    @JsonProperty("hash")
    public void setHash(String hash)
    {
        this.hash = hash;
    }
}
