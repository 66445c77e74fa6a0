/*
 * Describes one table header cell as a tree, with sub-columns nested in columnList. Lombok's @Data
 * generates accessors, equals, hashCode and toString, and the last three recurse through the whole
 * subtree of child columns.
 */
package ru.ixravik.xbrl.converter.model.web.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@Data
public class ColumnHeader {
    private String dataField;
    private String caption;
    private String rcCode;
    private Integer colspan;
    private Integer x;
    private Integer y;
    private String dimension;

    /**
     * колонки (подколонки, иерархическая структура для отображения)
     */
    @JsonProperty(value = "columns")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<ColumnHeader> columnList = new ArrayList<>();

    /**
     * These two fields only get explicit JSON names: unlike columns, they carry no NON_EMPTY rule
     * of their own.
     */
    @JsonProperty(value = "childAspectNodes")
    private List<String> childAspectNodes;

    @JsonProperty(value = "hash")
    private String hash;

    /**
     * Both aspect lists start empty rather than null, so callers can add to them without a null
     * check.
     */
    private List<AspectData> aspectDataList = new ArrayList<>();

    private List<AspectData> fullAspectDataList = new ArrayList<>();

    private boolean abstractNode;

}
