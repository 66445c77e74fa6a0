package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlContextPDRole;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;

/**
 * Операции с контекстами отчета
 */
public interface XbrlContextCrudService {
    /**
     * Все контексты
     * @return
     */
    List<XbrlContext> list();

    /**
     * Все контексты в порциях заданного размера
     * @return
     */
    Slice<XbrlContext> list(Pageable page);

    /**
     * Контекст по составному ключу
     * @param xbrlContextId
     * @return
     */
    XbrlContext find(XbrlContextId xbrlContextId) throws NotFoundException;

    /**
     * Создание нового контекста
     * @param context
     * @return
     */
    XbrlContext create(XbrlContext context);

    /**
     * Обновление контекста
     * @param context
     * @return
     * @throws NotFoundException
     */
    XbrlContext update(XbrlContext context) throws NotFoundException;

    /**
     * Удаление контекста
     * @param xbrlContextId
     * @throws NotFoundException
     */
    void delete(XbrlContextId xbrlContextId) throws NotFoundException;

    /**
     * Yields all contexts as a Stream, as opposed to the list returned by list() or the portions
     * from list(Pageable).
     */
    Stream<XbrlContext> streamAll();

    /**
     * Удаление всех контекстов для отчета
     * @param xbrlReport
     */
    void deleteAllByXbrlReport(XbrlReport xbrlReport);

    long count();

    List<XbrlContext> findByIdentifier(String identifier);

    List<XbrlContext> findByPeriodDates(PeriodDates periodDates);

    /**
     * Narrows findByPeriodDates to contexts that also carry the given dimensions hash.
     */
    List<XbrlContext> findByPeriodDatesAndDimensionsHash(PeriodDates periodDates, String dimensionsHash);

    List<XbrlContext> findByPDRoleSystemId(String pdRoleSystemId);

    /**
     * Returns XbrlContextPDRole rows and not the contexts themselves.
     */
    List<XbrlContextPDRole> findContextPDRole();
}
