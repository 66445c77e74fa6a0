/*
 * Declares the editing operations on an XBRL package: saving table cells (also from spreadsheets),
 * looking up facts and contexts, moving or deleting period data, and generating context ids. The
 * save and context-lookup methods accept an LruCache keyed by ContextCacheKey with String values,
 * plus a String-to-String dimensions map. Because these parameters share types, a caller can pass
 * the same instances to several calls.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixravik.xbrl.converter.exception.CellDataValidationException;
import ru.ixravik.xbrl.converter.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.utils.LruCache;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;

public interface EditXbrlService {

    /**
     * Returns a String-to-String map, the same type as the dimensionsPrepared parameter of the
     * save and findContext methods.
     */
    Map<String, String> getDimensionsDefault();

    /**
     * Сохранение данных таблицы
     *
     * @param pkg    пакет
     * @param cells  ячейки
     * @param isCopy является ли пакет копией
     */
    void saveCells(XbrlPackage pkg, List<AspectCellData> cells, boolean isCopy)
            throws NamespaceNotFoundException, CellDataValidationException;

    /**
     * Сохраняет данные в пакет
     *
     * @param pkg          пакет
     * @param cells        данные для сохранения
     * @param contextCache кэш контекстов
     * @param dimensionsPrepared кэш измерений
     * @param isCopy       является ли пакет копией
     */
    void saveCells(XbrlPackage pkg, List<AspectCellData> cells,
                   LruCache<ContextCacheKey, String> contextCache, Map<String, String> dimensionsPrepared, boolean isCopy, Boolean singleEditXbrl)
            throws NamespaceNotFoundException, CellDataValidationException;

    /**
     * Takes the same arguments as the six-argument saveCells, plus an XbrlParserStatistics object
     * supplied by the caller.
     */
    void saveCellsXls(XbrlPackage pkg, List<AspectCellData> cells, LruCache<ContextCacheKey, String> contextCache, Map<String, String> dimensionsPrepared, boolean isCopy, Boolean singleEditXbrl, XbrlParserStatistics statistics)
            throws NamespaceNotFoundException, CellDataValidationException;

    /**
     * Overload that looks a fact up by a cell XPath string and a unit, instead of by
     * AspectCellData.
     */
    XbrlValue findValue(String xpathCell, XbrlReport report, String unit);

    /**
     * Returns a String, the value type held by contextCache, using the same cache and dimensions
     * arguments as saveCells.
     */
    String findContext(XbrlReport report, AspectCellData acd,
                       Map<String, String> dimensionsPrepared,
                       LruCache<ContextCacheKey, String> contextCache, boolean isCopy);

    void clearExistenceContextCache();

    XbrlValue findValue(XbrlReport report, AspectCellData acd);

    /**
     * Takes a source and a target ContextPeriod and returns a set of strings.
     */
    Set<String> movePeriodsData(ContextPeriod cpSrc, ContextPeriod cpTrg, boolean isSamePeriod);

    void deletePeriodsData(List<XbrlPeriod> periods);

    void deleteDataByContext(XbrlContext context);

    void deleteXbrlValue(XbrlValue value);

    /**
     * Returns a new context id as a String.
     */
    String generateContextId();

    void initExistenceContextCache();
}
