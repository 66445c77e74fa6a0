package ru.ixravik.xbrl.core.xbrl.import_export;

import java.util.function.Supplier;

import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;

/**
 * Writer of XBRL content to a file. prepare receives the file name supplier before anything is
 * written, and finalize ends the writing. Footnotes go between writeFootnoteStartTag and
 * writeFootnoteEndTag. An implementing class's finalize() overrides Object.finalize, so the
 * garbage collector may also invoke it.
 */
public interface XbrlWriter {

	/**
	 * Подготовка писателя к работе
	 * @param fileNameSupplier поставщик, которые отдаёт имя файла, в который идёт запись
	 * @throws XbrlExportException, когда не удаётся подготовить писателя <br/>
	 */
	void prepare(final Supplier<String> fileNameSupplier) throws XbrlExportException;

	/**
	 * Запись контекста
	 * 
	 * @param context      контекст
	 * @throws XbrlExportException,  когда не удаётся записать контекст <br/>
	 */
	void writeXbrlContext(final XbrlContext context) throws XbrlExportException;

	/**
	 * Запись единицы измерения
	 * 
	 * @param unit         единица измерения
	 * @throws XbrlExportException, когда не удаётся записать единицу измерений <br/>
	 */
	void writeXbrlUnit(final XbrlUnit unit) throws XbrlExportException;

	/**
	 * Запись объекта значения
	 * 
	 * @param value        значение
	 * @throws XbrlExportException, когда не удаётся записать значение
	 */
	void writeXbrlValue(final XbrlValue value) throws XbrlExportException;

	/**
	 * Запись сноски
	 * 
	 * @param footnote     сноска
	 * @throws XbrlExportException, когда не удаётся записать сноску <br/>
	 */
	void writeXbrlFootnote(final XbrlFootnote footnote) throws XbrlExportException;
	
	/**
	 * Запись тега, который обозначает начало сносок
	 * 
	 * @throws XbrlExportException, когда не удаётся записать тег <br/>
	 */
	void writeFootnoteStartTag() throws XbrlExportException;
	
	/**
	 * Запись тега, который обозначает конец сносок
	 * @throws XbrlExportException, когда не удаётся записать тег <br/>
	 */
	void writeFootnoteEndTag() throws XbrlExportException;

	
	/**
	 * Финализация писателя
	 * @throws XbrlExportException, когда не удаётся финализировать писателя <br/>
	 */
	void finalize() throws XbrlExportException;
}
