package ru.ixravik.xbrl.converter.xbrl.import_export;

import java.util.function.Supplier;

import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;

/**
 * Интерфейс выгрузки содержимого XBRL в файл.
 */
public interface XbrlWriter {

    /**
     * Подготовить файл к записи.
     *
     * @param currentVersion текущая версия.
     */
    void prepare(Supplier<String> currentVersion) throws XbrlExportException;

    /**
     * Выгрузить в файл контекст.
     *
     * @param xbrlContext контекст.
     */
    void writeXbrlContext(XbrlContext xbrlContext) throws XbrlExportException;

    /**
     * Выгрузить в файл единицу измерения.
     * @param xbrlUnit единица измерения.
     */
    void writeXbrlUnit(XbrlUnit xbrlUnit) throws XbrlExportException;

    /**
     * Выгрузить в файл информационную единицу.
     * @param xbrlValue информационная единица.
     */
    void writeXbrlValue(XbrlValue xbrlValue) throws XbrlExportException;

    /**
     * Выгрузить в файл сноску.
     * @param xbrlFootnote сноска.
     */
    void writeXbrlFootnote(XbrlFootnote xbrlFootnote) throws XbrlExportException;

    /**
     * Выгрузить в файл тэг открытия footnoteLink.
     */
    void writeFootnoteStartTag() throws XbrlExportException;

    /**
     * Выгрузить в файл тэг закрытия footnoteLink.
     */
    void writeFootnoteEndTag() throws XbrlExportException;

    /**
     * Закрыть файл и очистить все связанные с файлом ресурсы.
     */
    void clearWriter() throws XbrlExportException;
}
