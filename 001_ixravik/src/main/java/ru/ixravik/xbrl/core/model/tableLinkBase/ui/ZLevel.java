/*
 * Groups a title, a list of aspect data and a list of nested Y levels, with Lombok generating the
 * accessors, equality and string form.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ZLevel {
    private String title;
    private List<AspectData> aspectDataList = new ArrayList<>();
    /**
     * Jackson maps this list to the JSON key yAxis instead of the field name.
     */
    @JsonProperty("yAxis")
    private List<YLevel> yLevelList = new LinkedList<>();

    /**
     * Because this getter is written by hand, Lombok skips generating its own getter for this
     * field.
     */
    @JsonIgnore
    public List<YLevel> getYLevelList() {
        return yLevelList;
    }
}
