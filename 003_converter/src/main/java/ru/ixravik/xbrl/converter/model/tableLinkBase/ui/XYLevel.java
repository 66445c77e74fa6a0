/*
 * Screen model for one header path through nested levels, where each index of yLevelList holds the
 * YLevel for that depth, filled through setLevel and getLevel. On JSON output, items gives one
 * YLevelTitle per level, aspectDataList gathers data from measurable levels, and the deepest
 * measurable level's fact map is spread into the object as top-level keys.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

public class XYLevel {
    public XYLevel() {
    }

    private List<YLevel> yLevelList = new ArrayList<>();

    @JsonProperty ("items")
    public List<YLevelTitle> getyLevelTitleList() {
        List<YLevelTitle> yLevelTitleList = new ArrayList<>();
        for (YLevel l: yLevelList) {
            yLevelTitleList.add(new YLevelTitle(l));
        }
        return yLevelTitleList;
    }

    @JsonAnyGetter
    public Map<String, Fact> getFactMap() {
        // Если это заголовочная ячейка, то она будет закрыта. По этому открываем только измеримые углы
        for (int i = yLevelList.size(); i>0 ; i--) {
            YLevel yl = yLevelList.get(i-1);
            // The deepest slot that is not null, empty, rollup or RC supplies the facts; null if
            // no slot qualifies.
            if (yl != null && !(yl instanceof YLevelEmpty) && !(yl instanceof YLevelRollup) && !(yl instanceof YLevelRC) ) {
                return yl.getFactMap();
            }
        }
        return null;

    }

    @JsonProperty ("aspectDataList")
    public List<AspectData> getAspectDataList() {
        List<AspectData> res = new ArrayList<>();
        // Every measurable slot adds its data, deepest first, so a level that setLevel copied into
        // several slots is added once per slot.
        for (int i = yLevelList.size(); i>0 ; i--) {
            YLevel yl = yLevelList.get(i-1);
            if (yl != null && !(yl instanceof YLevelEmpty) && !(yl instanceof YLevelRollup) && !(yl instanceof YLevelRC) ) {
                res.addAll(yl.getAspectDataList());
            }
        }
        return res;
    }

    public void setLevel (int l, YLevel level) {
        // Gaps are padded with the previous slot's level, and slot 0 with null; e.g. [A] with
        // setLevel(3, D) becomes [A, A, A, A], then [A, A, A, D].
        if (yLevelList.size() < l +1) {
            for (int i = yLevelList.size(); i < l + 1; i++) {
                if (i > 0) {
                    yLevelList.add(yLevelList.get(i-1));
                } else {
                    yLevelList.add(null);
                }
            }
        }
        yLevelList.set(l, level);
    }

    public YLevel getLevel (int l) {
        // Reading also grows the list, but pads with null rather than copies, so an unset depth
        // returns null.
        if (yLevelList.size() < l +1) {
            for (int i = yLevelList.size(); i < l + 1; i++) {
                yLevelList.add(null);
            }
        }
        return yLevelList.get(l);
    }

    public String getRcCode() { // Рик код на последнем уровне. Для заголовочной ячеки таблицы
        for (int i = yLevelList.size(); i>0 ; i--) {
            YLevel yl = yLevelList.get(i-1);
            if  (yl != null) {
                String rc = yl.getRcCode();
                if (StringUtils.isNotBlank(rc)) {
                    return rc;
                }
            }
        }
        // Empty string, not null, when no level has a non-blank RC code.
        return "";
    }

}
