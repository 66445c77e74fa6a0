/*
 * Declares parsing of an XbrlReport with a String[] dtsList into XbrlParsedData, plus string-keyed
 * lookups of presentation, formula and table link base data. Parsing and saveArelleProcessFiles
 * can fail with CommandExecutionException or CancelledException.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.List;
import java.util.Map;

import ru.ixravik.xbrl.converter.arelle.data.XbrlParsedData;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.SkipTlbException;
import ru.ixravik.xbrl.converter.model.XbrlFormula;
import ru.ixravik.xbrl.converter.model.XbrlPresentation;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBase;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;

public interface XbrlParsedDataService {

    XbrlParsedData parse(XbrlReport xbrlDocumentReportObject, String[] dtsList) throws CommandExecutionException, CancelledException;

    /**
     * Takes the same dtsList array as parse and returns a map from String to String.
     */
    Map<String, String> saveArelleProcessFiles(String nameFileXbrl, String[] dtsList) throws CommandExecutionException, CancelledException;

    XbrlPresentation getXbrlPresentationInfo(String ws);

    List<XbrlFormula> getXbrlReportFormulaObjectList(String fileReport);

    TableLinkBaseStructure getTableLinkBaseStructureByRole(String name);

    /**
     * The only lookup here that declares a checked exception. getTableLinkBaseStructureByRole
     * takes the same String argument but declares none.
     */
    TableLinkBase getTableLinkBaseByRole(String name) throws SkipTlbException;
}
