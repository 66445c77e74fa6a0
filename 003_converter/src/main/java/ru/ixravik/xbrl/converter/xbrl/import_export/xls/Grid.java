/*
 * Holds the layout of one exported table: offsets, sizes, period and z-axis, enumeration lists,
 * column headers and body rows. The copy constructor lets a caller derive a grid that shares
 * header, body and enumeration data with the original.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;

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
         * Header list, body rows and enumerations are shared by reference, so changes through
         * either grid show in both; only the title leaf list gets a new list of the same headers,
         * and period and zAxis stay null.
         */
        public Grid(Grid grid) {
            this.xOffset = grid.xOffset;
            this.yOffset = grid.yOffset;
            this.columnCount = grid.columnCount;
            this.rowCount = grid.rowCount;
            this.headerHeight = grid.headerHeight;
            this.yHeaderWidth = grid.yHeaderWidth;

            this.headerList = grid.headerList;
            this.bodyRowList = grid.bodyRowList;
            this.enumerations = grid.enumerations;

            this.titleLeafList = new ArrayList<>(grid.titleLeafList);

        }

        public Grid() {

        }
    }
