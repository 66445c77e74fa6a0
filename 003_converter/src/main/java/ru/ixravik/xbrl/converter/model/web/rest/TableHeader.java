/*
 * Root of a table header exchanged as JSON under the key columns, holding the top ColumnHeader
 * nodes; unknown incoming properties are ignored rather than failing deserialization.
 */
package ru.ixravik.xbrl.converter.model.web.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableHeader {

    /**
     * колонки (подколонки, иерархическая структура для отображения)
     */
    @JsonProperty(value = "columns")
    private List<ColumnHeader> columnList = new ArrayList<>();
}
