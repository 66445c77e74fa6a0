/*
 * Flattens each Z level's Y-axis levels into table rows and builds matching column headers for
 * display. For every Z level of every period, an XYContext is fed the Y levels in order, and its
 * rows are appended to that Z level's XY list. Each row's cells are then completed up to the
 * context's maximum depth, plus an RC column when the context has an RC code. Only after every Z
 * level is done are the Y level lists emptied.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.XYLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevelEmpty;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevelRC;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevelRollup;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;

@Service
public class TableLinkBaseConverterServiceImpl implements TableLinkBaseConverterService {
    private static final Logger log = LoggerFactory.getLogger(TableLinkBaseConverterServiceImpl.class);

    @Override
    public void createXYLevels(TLBUiModel tab) {
        for (PeriodLevel p : tab.getPeriodLevelList()) {
            for (ZLevel z : p.getZLevelList()) {
                // A fresh context for each Z level, so depth, RC presence and captions come only
                // from this Z level's Y levels.
                XYContext ctx = new XYContext();
                for (YLevel y : z.getYLevelList()) {
                    ctx.processLevel(y);
                }
                z.getXyLevelList().addAll(ctx.getRes());
                // Rows are handled top to bottom, so prevL is already completed when row i reads
                // from it, and leading cells pass down a chain of rows.
                for (int i = 0; i < z.getXyLevelList().size(); i++) {
                    XYLevel l = z.getXyLevelList().get(i);
                    XYLevel prevL = null;
                    if (i > 0) {
                        prevL = z.getXyLevelList().get(i - 1);
                    }
                    boolean foundNotEmpty = false;
                    int yHeaderDepth = ctx.getMaxDepth();
                    if (ctx.hasRcCode()) {
                        yHeaderDepth++;
                    }
                    for (int j = 0; j < yHeaderDepth; j++) {
                        YLevel jl = l.getLevel(j);
                        YLevel prevJl = null;
                        if (j > 0) {
                            prevJl = l.getLevel(j - 1);
                        }

                        // Once a non-null cell is seen, the flag stays true for the rest of the
                        // row, splitting the row into a leading gap and a tail.
                        foundNotEmpty = foundNotEmpty || (jl != null);

                        if (!foundNotEmpty) {
                            if (prevL != null) {
                                // Leading null cells take the same cell from the previous row; the
                                // first row has no previous row and keeps its nulls.
                                l.setLevel(j, prevL.getLevel(j));
                            }
                        } else {
                            // The extra last column holds the row's RC code and overwrites
                            // whatever cell was there.
                            if (ctx.hasRcCode() && j == yHeaderDepth - 1) {
                                //добавим колонку RC
                                YLevelRC rc = new YLevelRC();
                                rc.setRcCode(l.getRcCode());
                                l.setLevel(j, rc);
                            } else {
                                // prevJl is read after position j-1 was filled in the step before,
                                // so a filler spreads rightward: for [A, null, null] with A an
                                // ASPECT node, j=1 becomes Empty and j=2 becomes Empty from it.
                                if (jl == null && prevJl != null) {
                                    if (prevJl instanceof YLevelRollup) {
                                        //это уровень ALL
                                        l.setLevel(j, new YLevelRollup());
                                    } else if (prevJl instanceof YLevelEmpty) {
                                        //это уровень EMPTY
                                        l.setLevel(j, new YLevelEmpty());
                                    } else if (prevJl instanceof YLevel) {
                                        //это нижестоящее измерение.
                                        if (prevJl.getNodeType() == NodeType.ASPECT) {
                                            l.setLevel(j, new YLevelEmpty());
                                        } else {
                                            // A null below any non-aspect level becomes a rollup
                                            // (ALL) cell.
                                            l.setLevel(j, new YLevelRollup());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Headers use the same width as the rows, so cell index i lines up with hash
                // title_i.
                List<ColumnHeader> xyColumns = new ArrayList<>();
                //заполним заголовки для колонок XYLEVEL
                int yHeaderDepth = ctx.getMaxDepth();
                if (ctx.hasRcCode()) {
                    yHeaderDepth++;
                }
                for (int i = 0; i < yHeaderDepth; i++) {
                    ColumnHeader ch = new ColumnHeader();
                    if (ctx.hasRcCode() && i == yHeaderDepth - 1) {
                        ch.setDataField("rcCode");
                        ch.setHash("rcCode");
                        ch.setCaption("");
                    } else {
                        ch.setDataField("title");
                        ch.setHash("title_" + Integer.toString(i));
                        ch.setCaption(ctx.getHeaderCaptions().get(i));
                    }
                    xyColumns.add(ch);
                }
                // With depth zero and no RC code no header was made, so one blank title column is
                // added.
                if (xyColumns.size() == 0) {
                    ColumnHeader ch = new ColumnHeader();
                    ch.setDataField("title");
                    ch.setHash("title_0");
                    ch.setCaption("");
                    xyColumns.add(ch);
                }
                // Tab columns with dataField title or rcCode are skipped, since the generated
                // headers already cover those.
                for (ColumnHeader c : tab.getColumnList()) {
                    if (!"title".equals(c.getDataField()) && !"rcCode".equals(c.getDataField()))
                    xyColumns.add(c);
                }
                z.setXyColumnList(xyColumns);

                // The tab gets the same list object, so after the loops it holds the headers of
                // the last Z level processed.
                tab.setXyColumnList(xyColumns);

            }
        }
        //после того, как все проиндексировали, удалили оси, теперь они нам не нужны
        for (PeriodLevel p : tab.getPeriodLevelList()) {
            for (ZLevel z : p.getZLevelList()) {
                // Replaced with a new empty list rather than null, and only after every Z level
                // has been converted.
                z.setYLevelList(new ArrayList<>());
            }
        }
    }
}
