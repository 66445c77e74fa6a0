/*
 * Lays out the row header of a table view: the y-levels of a z-level get spans computed, are
 * unwound into a flat list, and each gets x from its level and y from its list position. The
 * constructor runs this on the first z-level of the first period to set leftHeaderHeight.
 * getHashMapYLevels reruns the layout for a given z-level and keys each unwound y-level by an MD5
 * of its title path from the top level down.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.ZLevel;

class LeftHeaderModel {

    @Getter(AccessLevel.PACKAGE)
    private int leftHeaderHeight;

    /**
     * Throws if the model has no period or the first period has no z-level, since get(0) is called
     * on both lists.
     */
    LeftHeaderModel(TLBUiModel tlbUiModel) {
        prepareLeftHeader(tlbUiModel.getPeriodLevelList().get(0).getZLevelList().get(0));
    }

    //todo: здесь нет лимитированной глубины, иправить на кол-во отображаемых уровней
    List<YLevel> prepareLeftHeader(ZLevel zLevel) {
        TableLinkViewUtils.calcYLevelSpans(zLevel.getYLevelList(), 1);
        List<YLevel> yLevelsUnwinded = TableLinkViewUtils.unwindYlevels(zLevel.getYLevelList());
        // Height is one row per unwound y-level; the array filled below is local and discarded, so
        // only the coordinates set on the y-levels remain.
        leftHeaderHeight = yLevelsUnwinded.size();
        YLevel[] leftHeaderModel = new YLevel[leftHeaderHeight];
        fillLeftHeaderCoords(leftHeaderModel, yLevelsUnwinded);
        return yLevelsUnwinded;
    }

    // Keys are the hash of the title path plus a suffix counting earlier keys containing the same hash
    Map<String, YLevel> getHashMapYLevels(ZLevel zLevel) {
        List<YLevel> yLevels = prepareLeftHeader(zLevel);
        Map<String, YLevel> hashMap = new HashMap<>();
        yLevels.stream().forEach(yLevel -> {
            String hash = getYLevelHash(zLevel, yLevel);
            // Counts existing keys that contain this hash as a substring, so a second level with
            // an identical trimmed title path gets suffix _1 after the first one's _0.
            long count = hashMap.keySet().stream().filter(key -> key.contains(hash)).count();
            hashMap.put(hash + "_" + count, yLevel);
        });
        return hashMap;
    }

    private String getYLevelHash(ZLevel zLevel, YLevel yLevel) {
        List<YLevel> yLevelsResult = new LinkedList<>();
        getYLevelHash(zLevel.getYLevelList(), yLevel, yLevelsResult);
        Collections.reverse(yLevelsResult);
        String collect = yLevelsResult.stream()
                .map(YLevel::getTitle)
                .map(String::trim)
                .collect(Collectors.joining());
        return DigestUtils.md5Hex(collect);

    }

    /**
     * Depth-first search that appends the target first and then each ancestor as the recursion
     * unwinds, hence the reverse in the caller; a null entry ends the scan of that list with
     * false.
     */
    private boolean getYLevelHash(List<YLevel> yLevels, YLevel yLevel, List<YLevel> yLevelsResult) {
        for (YLevel level : yLevels) {
            if (level == null) {
                return false;
            }
            if (level.equals(yLevel)) {
                yLevelsResult.add(level);
                return true;
            } else if (!CollectionUtils.isEmpty(level.getYLevelList()) && getYLevelHash(level.getYLevelList(), yLevel, yLevelsResult)) {
                yLevelsResult.add(level);
                return true;
            }
        }
        return false;
    }

    private static void fillLeftHeaderCoords(YLevel[] leftHeaderModel, List<YLevel> YLevelsHeaders) {
        for (int y = 0; y < YLevelsHeaders.size(); y ++) {
            YLevel yLevel = YLevelsHeaders.get(y);
            yLevel.setX(yLevel.getLevel());
            yLevel.setY(y);
            leftHeaderModel[y] = yLevel;
        }
    }
}
