/*
 * Declares the parsing operations of the core layer. parse turns an XbrlReport into XbrlParsedData
 * by running Arelle with the given arguments. The other methods each read one kind of structure
 * from a file path: presentation, formulas, table linkbase or dimension enumerations. parse and
 * saveArelleProcessFiles are the only ones that declare command-execution and cancellation
 * exceptions.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;
import java.util.Map;

import ru.ixravik.xbrl.core.arelle.data.XbrlParsedData;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.SkipTlbException;
import ru.ixravik.xbrl.core.model.DimEnum;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlPresentation;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBase;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;

public interface XbrlParsedDataService {

    /**
     * Парсинг xbrl файла с помощью Arelle
     * @param xbrlReport xbrl файл для парсинга
     * @param args       набор аргументов для сервиса Arelle
     * @return XbrlParsedData
     */
    XbrlParsedData parse(XbrlReport xbrlReport, String[] args) throws CommandExecutionException, CancelledException;

    /**
     * Takes a file path instead of an XbrlReport and returns a map of strings.
     */
    Map<String, String> saveArelleProcessFiles(String xbrlFilePath, String[] args) throws CommandExecutionException, CancelledException;

    XbrlPresentation getXbrlPresentationInfo(String filePath);

    List<XbrlFormula> getXbrlReportFormulaObjectList(String filePath);

    TableLinkBaseStructure getTableLinkBaseStructureByRole(String filePath);

    /**
     * The only reader that declares SkipTlbException, so callers must handle or propagate it.
     */
    TableLinkBase getTableLinkBaseByRole(String filePath) throws SkipTlbException;

    Map<String, List<DimEnum>> getEnumerationsFromDimensions(String filePath);

}
