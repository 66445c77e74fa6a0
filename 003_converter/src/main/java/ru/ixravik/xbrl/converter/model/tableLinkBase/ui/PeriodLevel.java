/*
 * Screen model for one period sent to the UI. It holds a label, the period's aspect data and a
 * list of ZLevel entries. Lombok supplies the remaining accessors and the no-arg constructor. The
 * z-level list is bound to the JSON key zAxis instead of its field name.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

/*
Класс Экрана, предназначен для передачи в ОВПО только тех данных, которые нужны UI
 */
@Data
@NoArgsConstructor
public class PeriodLevel {  // "period"
    private String label;
    private List<AspectData> aspectDataList = new ArrayList<>();
    @JsonProperty("zAxis")
    private List<ZLevel> zLevelList = new LinkedList<>();

    @JsonIgnore
    public List<ZLevel> getZLevelList() {
        return zLevelList;
    }

    @JsonProperty("zAxis")
    public void setZLevelList(List <ZLevel> zLevelList) {
        this.zLevelList = zLevelList;
    }


}
