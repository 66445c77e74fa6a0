/*
 * Describes where one table grid sits on a sheet and how big it is, with its header depth, period,
 * z-axis, enumerations and header and body row lists; Lombok @Data generates the accessors,
 * equals, hashCode and toString from these fields.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;

/**
 * Данные сетки таблицы листа
 */
@Data
public class Grid {

    private int xOffset;
    private int yOffset;
    private int columnCount;
    private int rowCount;
    private int headerHeight;
    private int yHeaderWidth;

    private PeriodLevel period;

    private ZLevel zAxis;
    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();

    private List<ColumnHeader> titleLeafList = new ArrayList<>();

    private List<ColumnHeader> headerList = new LinkedList<>();
    private List<BodyRow> bodyRowList = new LinkedList<>();

    /**
     * Копирует сетку без периода и z-оси; список листовых заголовков копируется, остальные списки разделяются.
     */
    public Grid(Grid grid) {
        xOffset = grid.xOffset;
        yOffset = grid.yOffset;
        columnCount = grid.columnCount;
        rowCount = grid.rowCount;
        headerHeight = grid.headerHeight;
        yHeaderWidth = grid.yHeaderWidth;
        // Header rows, body rows and enumerations are the same objects as in the source grid, so
        // an edit made through either grid is seen by both.
        headerList = grid.headerList;
        bodyRowList = grid.bodyRowList;
        enumerations = grid.enumerations;
        titleLeafList = new ArrayList<>(grid.titleLeafList);
    }

    /**
     * Keeps the initialised empty lists and map, zero sizes, and a null period and z-axis.
     */
    public Grid() {
    }

}
