/*
 * Jackson-bound table header holding column headers, with unknown JSON properties ignored.
 */
package ru.ixravik.xbrl.core.model.web.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableHeader {
    /**
     * Bound to the JSON key "columns"; stays an empty list, not null, when that key is absent.
     */
    @JsonProperty("columns")
    private List<ColumnHeader> columnList = new ArrayList<ColumnHeader>();
}
