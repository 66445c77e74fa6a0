/*
 * Builds the row-header area of a sheet from a z-level's tree of row headers. prepareLeftHeader
 * computes spans, flattens the tree into row order, writes each header's x (its nesting level) and
 * y (its row index) onto the header objects, and stores the row count. The constructor runs it for
 * the first z-level of the first period. getHashMapYLevels runs it again for the z-level it is
 * given, so leftHeaderHeight reflects the last z-level prepared.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.ZLevel;

/**
 * Класс для модели области заголовков строк
 */
class LeftHeaderModel {

    private int leftHeaderHeight;

    LeftHeaderModel(TLBUiModel tlbUiModel) {
        // Needs at least one period with at least one z-level; otherwise get(0) throws
        // IndexOutOfBoundsException.
        prepareLeftHeader(tlbUiModel.getPeriodLevelList().get(0)
                .getZLevelList().get(0));
    }

    /**
     * Метод подготовки модели левых заголовков строк
     *
     * @param zLevel ( для которого строится левый заголовок ).
     * @return список всех иерархических заголовков из zLevel в развернутом виде.
     */
    List<YLevel> prepareLeftHeader(ZLevel zLevel) {
        TableLinkViewUtils.calcYLevelSpans(zLevel.getYLevelList(),  1);
        List<YLevel> YLevelsHeaders = TableLinkViewUtils.unwindYlevels(zLevel.getYLevelList());
        this.leftHeaderHeight = YLevelsHeaders.size();
        YLevel[] leftHeaderModel = new YLevel[leftHeaderHeight];
        fillLeftHeaderCoords(leftHeaderModel, YLevelsHeaders);
        return YLevelsHeaders;
    }

    /**
     * Возвращает заголовки строк по ключу: хеш заголовков предков и порядковый номер совпадения.
     */
    Map<String, YLevel> getHashMapYLevels(ZLevel zLevel) {
        List<YLevel> yLevels = prepareLeftHeader(zLevel);
        Map<String, YLevel> hashMap = new HashMap<>();
        yLevels.stream().forEach(yLevel -> {
            String hash = getYLevelHash(zLevel, yLevel);
            // Counts the keys that already hold this hash, so headers with the same title path get
            // the suffixes _0, _1 and so on in row order. For example, two rows titled "Total"
            // under the same parent become hash_0 and hash_1.
            long count = hashMap.keySet().stream().filter(key -> key.contains(hash)).count();
            hashMap.put(hash+"_" + count, yLevel);
        });
        return hashMap;
    }

    /**
     * Вернуть md5 hex-строки из заголовка его предков в xml тлб структуре
     */
    private String getYLevelHash(ZLevel zLevel, YLevel yLevel) {
        List<YLevel> yLevelsResult  = new LinkedList<>();
        getYLevelHash(zLevel.getYLevelList(), yLevel, yLevelsResult);
        // The search adds the matched header first and its ancestors as it unwinds, so reversing
        // gives root-to-header order. Titles are trimmed and joined without a separator, so "A "
        // then "B" hashes "AB".
        Collections.reverse(yLevelsResult);
        String join = yLevelsResult.stream().map(YLevel::getTitle).map(String::trim).collect(Collectors.joining());
        return DigestUtils.md5Hex(join);
    }

    /**
    * Ищет youtYevel в xml тлб дереве , и при наличии в yLevels, заполняет yLevelsResult список
    * */
    private boolean getYLevelHash(List<YLevel> yLevels, YLevel youtYevel, List<YLevel> yLevelsResult) {
       for (YLevel yLevel : yLevels){
           // A null entry ends the scan of this list with no match, so siblings after it are not
           // searched.
           if (yLevel == null) {
               return false;
           }
           if(yLevel.equals(youtYevel)){
               yLevelsResult.add(yLevel);
               return true;
           }
           if(!CollectionUtils.isEmpty(yLevel.getYLevelList())){
               if(getYLevelHash(yLevel.getYLevelList(), youtYevel, yLevelsResult)){
                   // The parent is appended only after its subtree reports a match, which builds
                   // the path from the header upward.
                   yLevelsResult.add(yLevel);
                   return true;
               }
           }
       }
       return false;
    }



    private static void fillLeftHeaderCoords(YLevel[] leftHeaderModel,
                                             List<YLevel> YLevelsHeaders) {
        for (int y = 0; y < YLevelsHeaders.size(); y++) {
            YLevel yLevel = YLevelsHeaders.get(y);
            yLevel.setX(yLevel.getLevel());
            yLevel.setY(y);
            leftHeaderModel[y] = yLevel;
        }
    }

    int getLeftHeaderHeight() {
        return leftHeaderHeight;
    }
}
