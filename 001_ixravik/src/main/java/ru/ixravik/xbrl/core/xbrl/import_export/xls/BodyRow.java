/*
 * Lombok-generated data holder for one body row: a number, an offset, facts keyed by string in
 * insertion order, and a list of aspect data entries.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Data
public class BodyRow {
    private int number;
    private int offset;
    private Map<String, Fact> valueMap = new LinkedHashMap<>();
    private List<AspectData> aspectDataList = new ArrayList<>();
}
