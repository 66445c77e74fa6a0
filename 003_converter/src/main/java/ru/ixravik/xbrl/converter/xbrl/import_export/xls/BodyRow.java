/*
 * Holds one table body row: its number and offset, facts keyed by string in insertion order, and
 * the row's aspect data.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@Data
public class BodyRow {
    private int number;
    private int offset;
    private Map<String, Fact> valueMap = new LinkedHashMap<>();
    private List<AspectData> aspectDataList = new ArrayList<>();
}
