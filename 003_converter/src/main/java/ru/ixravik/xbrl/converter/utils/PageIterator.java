/*
 * Walks every page of a query inside its constructor, passing each item to processItem and
 * clearing the EntityManager after each page so loaded entities are detached and memory stays
 * bounded.
 */
package ru.ixravik.xbrl.converter.utils;

import java.util.function.Function;

import javax.persistence.EntityManager;

import org.springframework.data.domain.Slice;

import ru.ixravik.xbrl.converter.exception.XbrlExportException;

public abstract class PageIterator<T> {

	private EntityManager entityManager;
	
	private Function<Integer, Slice<T>> getSliceFunction;
	
	public PageIterator(EntityManager entityManager, Function<Integer, Slice<T>> getSliceFunction) throws XbrlExportException {
		this.entityManager = entityManager;
		this.getSliceFunction = getSliceFunction;
		// processItem runs here, inside the superclass constructor, before subclass fields are
		// initialized.
		processPage();
	}
	
	private void processPage() throws XbrlExportException {
		int pageNum = 0;
		Slice<T> page;
		do {
			page = getSliceFunction.apply(pageNum);
			for(T xbrlValue: page) {
				processItem(xbrlValue);
			}
			entityManager.clear();
			pageNum++;
		} while (page.hasNext());
	}
	
	protected abstract void processItem(T item) throws XbrlExportException;
}
