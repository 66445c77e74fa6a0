package ru.ixravik.xbrl.core.xbrl.import_export;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.validation.PositionInfo;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;

/**
 * Интерфейс для обработчика, который описывает объекты, которые можно разбирать
 * в xbrl
 */
public interface XbrlParser {

	/**
	 * Функция обработки контекста
	 * 
	 * @param context
	 *            содержимое контекста
	 * @param xmlFileName
	 *            имя xml файла
	 * @param lineNumber
	 *            номер строки в xml файле, где находится контекст
	 */
	void processXbrlContext(final XbrlContext context, final String xmlFileName, final Integer lineNumber);

	/**
	 * Обработка элемента
	 * 
	 * @param tagPrefix
	 *            префикс тега
	 * @param tagName
	 *            имя тега с элементом
	 * @param xbrlValue
	 *            содержимое элемента {@link XbrlValue}
	 * @param xmlFileName
	 *            имя файла
	 * @param position
	 *            позиция элемента в файле {@link PositionInfo}
	 * @throws NotFoundException
	 *             когда компоненты xbrl-схемы не найдены
	 */
	void processXbrlValue(final String tagPrefix, final String tagName, final XbrlValue xbrlValue,
			final String xmlFileName, final PositionInfo position) throws NotFoundException;

	/**
	 * Обработка единицы измерения
	 * 
	 * @param xbrlUnit
	 *            {@link XbrlUnit}
	 * @param xmlFileName
	 *            имя файла
	 * @param lineNumber
	 *            номер строки в файле
	 */
	void processXbrlUnit(final XbrlUnit xbrlUnit, final String xmlFileName, final Integer lineNumber);

	/**
	 * Обработка сноски
	 * 
	 * @param xbrlFootnote
	 *            {@link XbrlFootnote}
	 * @param xmlFileName
	 *            имя файла
	 * @param lineNumber
	 *            номер строки в файле
	 */
	void processXbrlFootnote(final XbrlFootnote xbrlFootnote, final String xmlFileName, final Integer lineNumber);
}
