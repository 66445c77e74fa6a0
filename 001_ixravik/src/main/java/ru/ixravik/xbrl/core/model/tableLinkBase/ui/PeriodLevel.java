/*
 * Groups a label, its aspect data and a list of z-axis levels for one period; Lombok supplies the
 * remaining accessors and equality.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Data
public class PeriodLevel {
    private String label;
    /**
     * Both lists start empty rather than null.
     */
    private List<AspectData> aspectDataList = new ArrayList<>();

    // Only read from JSON as "zAxis", never written out
    @JsonIgnore
    public List<ZLevel> getZLevelList() {
        return zLevelList;
    }

    @JsonProperty("zAxis")
    private List<ZLevel> zLevelList = new LinkedList<>();
}
