/*
 * Declares editing operations on report data: saving grid cells into a package with validation and
 * namespace lookup, and finding values and contexts. It also covers deleting data by role, period,
 * context or single value, moving data between periods, and managing a cache of existing contexts.
 * Several methods share an LruCache keyed by ContextCacheKey, so a caller can reuse one cache and
 * one default-dimension map across calls.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixravik.xbrl.core.exception.CellDataValidationException;
import ru.ixravik.xbrl.core.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.utils.LruCache;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;

public interface EditXbrlService {
    Map<String, String> getDimensionsDefault();

    void saveCells(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells, boolean footnoteView) throws NamespaceNotFoundException, CellDataValidationException;

    /**
     * The cache maps a context lookup key to an existing context id. isOverwriteData is a Boolean
     * here; the first overload passes TRUE.
     */
    void saveCells(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells, LruCache<ContextCacheKey, String> cache, Map<String, String> dimensionsDefault, boolean footnoteView, Boolean isOverwriteData) throws NamespaceNotFoundException, CellDataValidationException;

    /**
     * Takes the same parameters as the cached saveCells overload, so a caller can switch between
     * the two without changing what it prepares.
     */
    void saveCellsXls(XbrlPackage xbrlPackage, List<AspectCellData> aspectCells, LruCache<ContextCacheKey, String> cache, Map<String, String> dimensionsDefault, boolean footnoteView, Boolean isOverwriteData) throws NamespaceNotFoundException, CellDataValidationException;

    XbrlValue findValue(String elementLabel, XbrlReport xbrlReport, String contextId);

    String findContext(XbrlReport xbrlReport, AspectCellData aspectCellData, Map<String, String> dimensionsDefault, LruCache<ContextCacheKey, String> cache, boolean useKeyCache);

    List<XbrlReportRole> deleteValuesByRole(List<String> roleSystemIdsToCheck, boolean delete) throws NotFoundException;

    /**
     * Takes roles such as those returned by deleteValuesByRole and returns their values grouped
     * per role.
     */
    Map<XbrlReportRole, List<XbrlValue>> fetchValuesToDelete(List<XbrlReportRole> rolesToDelete);

    int valuesByRoleCount(String roleSystemID);

    List<XbrlValue> valuesByRole(String roleSystemID);

    List<String> rolesByValue(XbrlValue xbrlValue);
    /**
     * Pairs with initExistenceContextCache below; both take no arguments, so the cache they manage
     * lives in the implementation.
     */
    void clearExistenceContextCache();

    XbrlValue findValue(XbrlReport xbrlReport, AspectCellData aspectCellData);

    Set<String> movePeriodsData(ContextPeriod existingContextPeriod, ContextPeriod newContextPeriod, boolean createForDefault);

    void deletePeriodsData(List<XbrlPeriod> periods);

    void deleteDataByContext(XbrlContext context);

    void deleteXbrlValue(XbrlValue xbrlValue);

    String generateContextId();

    void initExistenceContextCache();
}
