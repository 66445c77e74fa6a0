/*
 * Lays out a tree of YLevel nodes as grid rows for display. A depth-first walk puts each node into
 * row y at column x, where x is its depth, and creates XYLevel rows in res as needed. It also
 * records the column count, whether any node has a non-blank rc code, and one header caption per
 * column. processLevel and processNestLevels call each other and share the mutable x, y and
 * curItem fields, so one instance serves one walk, read afterwards through the getters.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.XYLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

// вспомогательный класс
class XYContext {

  private List<XYLevel> res = new ArrayList<XYLevel>();
  private YLevel curItem = null;
  private int x = 0;
  private int y = 0;
  /**
   * Number of columns used: the largest depth seen plus one.
   */
  private int maxDepth = 0;
  private boolean hasRcCode = false;
  private Map<Integer, String> headerCaptions = new HashMap<>();

  public XYContext() {

  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public boolean hasRcCode() {
    return this.hasRcCode;
  }

  public List<XYLevel> getRes() {
    return this.res;
  }
  public YLevel getCurItem() {
    return curItem;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public Map<Integer, String> getHeaderCaptions() {
    return headerCaptions;
  }


  public int moveX(int shift) {
    this.x += shift;
    return this.x;
  }

  public int moveY(int shift) {
    this.y += shift;
    return this.y;
  }

  public List<XYLevel> processLevel(YLevel level) {
    return processLevel(level, 0);
  }

  public List<XYLevel> processLevel(YLevel level, int depth) {
    this.x = depth;
    this.hasRcCode = this.hasRcCode || StringUtils.isNotBlank(level.getRcCode());
    if (depth + 1 > this.maxDepth) {
      this.maxDepth = depth + 1;
    }
    this.curItem = level;
    XYLevel xy = null;
    // Appends empty rows until index y exists, so rows that moveY passed over are created blank.
    if (res.size() < this.y + 1) {
      while (res.size() < this.y + 1) {
        xy = new XYLevel();
        res.add(xy);
      }
      xy = res.get(this.y);
    } else {
      xy = res.get(this.y);
    }
    xy.setLevel(this.x, level);

    if (level.getNodeType() == NodeType.ASPECT) {
      //вывод названия аспекта
      Optional<AspectData> dim = level.getAspectDataList().stream().filter(it -> it.isDimension()).findFirst();
      if (dim.isPresent()) {
          level.setXTitle(dim.get().getAxisValueLabel());
      } else {
          level.setXTitle(level.getTitle());
      }
      // isEmpty also treats a missing key as empty. The first aspect to reach a column names it,
      // even over the blank placeholder a non-aspect node leaves there, and later aspects keep
      // that caption.
      if (StringUtils.isEmpty(headerCaptions.get(x))) {
          if (dim.isPresent()) {
              headerCaptions.put(x, dim.get().getAxisLabel());
          } else {
              headerCaptions.put(x, level.getTitle());
          }
      }
    } else {
        level.setXTitle(level.getTitle());
        if (!headerCaptions.keySet().contains(x)) {
            headerCaptions.put(x, "");
        }
    }

    // A concrete non-aspect parent with children takes its own row above them when parent-first.
    // Otherwise its first child shares its row and y advances once more after the children. For
    // leaf children A and B under P, parent-first puts P, A and B in rows 0, 1 and 2; otherwise P
    // and A share row 0, B takes row 1 and the next node lands in row 3.
    if (!level.isAbstractNode() && level.getNodeType() != NodeType.ASPECT && level.isParentFirst()
        && (!CollectionUtils.isEmpty(level.getYLevelList()))) {
      this.moveY(1);
    }

    processNestLevels(level, depth + 1);

    if (!level.isAbstractNode() && level.getNodeType() != NodeType.ASPECT && !level.isParentFirst()
        && (!CollectionUtils.isEmpty(level.getYLevelList()))) {
      this.moveY(1);
    }

    return res;
  }

  private void processNestLevels(YLevel level, int depth) {
    if (!CollectionUtils.isEmpty(curItem.getYLevelList())) {
      this.x = depth;
      List<YLevel> list = new ArrayList<>(curItem.getYLevelList());
      int ySize = list.size();
      for (int i = 0; i < ySize; i++) {
        YLevel nextLevel = list.get(i);
        processLevel(nextLevel, depth);
      }
    } else {
      // A leaf always takes a row of its own.
      this.moveY(1);
    }
  }

}
