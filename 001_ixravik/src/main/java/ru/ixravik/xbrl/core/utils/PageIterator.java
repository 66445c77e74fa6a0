/*
 * Walks every page of a query, from page 0 until a slice reports no next page, and hands each item
 * to processItem. The EntityManager is cleared after each page so loaded entities do not pile up.
 * All of this runs inside the constructor, before any subclass field initializers have run.
 */
package ru.ixravik.xbrl.core.utils;

import java.util.function.Function;

import javax.persistence.EntityManager;

import org.springframework.data.domain.Slice;

import ru.ixravik.xbrl.core.exception.XbrlExportException;

public abstract class PageIterator<T>{
    private EntityManager entityManager;
    private Function<Integer, Slice<T>> getSliceFunction;

    public PageIterator(EntityManager entityManager, Function<Integer, Slice<T>> getSliceFunction) throws XbrlExportException {
        this.entityManager = entityManager;
        this.getSliceFunction = getSliceFunction;
        processPage();
    }

    private void processPage() throws XbrlExportException {
        int pageNum = 0;
        Slice<T> page;
        do {
            page = getSliceFunction.apply(pageNum);
            for (T item : page) {
                processItem(item);
            }
            // Detaches this page's items, so they must not be used as managed entities afterwards.
            entityManager.clear();
            pageNum++;
        } while(page.hasNext());
    }


    protected abstract void processItem(T item) throws XbrlExportException;
}
