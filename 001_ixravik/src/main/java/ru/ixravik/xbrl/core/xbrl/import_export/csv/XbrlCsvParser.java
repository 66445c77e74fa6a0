package ru.ixravik.xbrl.core.xbrl.import_export.csv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.exception.ContextCsvDuplicateException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.UnitCsvDuplicateException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model.validation.PositionInfo;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.xbrl.import_export.XbrlParser;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvContextColumns;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvFootnoteColumns;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvUnitColumns;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvValueColumns;

public abstract class XbrlCsvParser implements XbrlParser {

    /**
     * Supplied by the caller and filled here. Each key is "a" plus the SHA-1 hex of
     * name|uri|context|unit. Its flag starts false and becomes true once a fact with that key is
     * read.
     */
    private Map<String, AtomicBoolean> footnoteHashMap;

    /**
     * All parsing happens inside this constructor, so the abstract callbacks run before any
     * subclass field initialisers or subclass constructor body.
     */
    public XbrlCsvParser(CsvFileSet csvFileSet, Map<String, AtomicBoolean> footnoteHashMap)
            throws IOException, XbrlImportException, NotFoundException,
            ContextCsvDuplicateException, UnitCsvDuplicateException {
        this.footnoteHashMap = footnoteHashMap;
        processContexts(csvFileSet.getContextsPath());
        processUnits(csvFileSet.getUnitsPath());
        // This must run before processValues, because facts can only be linked to keys that are
        // already in the map.
        generateFootnoteKeyFieldHash(csvFileSet.getFootnotesPath());
        processValues(csvFileSet.getValuesPath());
        // Reads the footnotes file a second time, now to build the footnote objects themselves.
        processFootnotes(csvFileSet.getFootnotesPath());
    }

    /**
     * Returns without doing anything when the footnotes path is blank or "null". A row gets a key
     * only if its element name, URI and context are all non-blank. The unit may be empty, which
     * still leaves a trailing separator, as in "Revenue|uri|c1|". putIfAbsent keeps the existing
     * flag when two footnotes share a key.
     */
    private void generateFootnoteKeyFieldHash(String footnotesCsvPath) throws IOException {
        // помещаем в хэш таблицу, чтобы связать позже сноски
        if (StringUtils.isBlank(footnotesCsvPath) || StringUtils.equalsIgnoreCase(footnotesCsvPath, "null")) {
            return;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(footnotesCsvPath), CsvCommon.CHARSET)) {
        Iterable<CSVRecord> records = CsvCommon.CSV_FORMAT
                .parse(in);
        for (CSVRecord record : records) {
            String elementName = record.get(CsvFootnoteColumns.ELEMENT_NAME.name);
            String elementUri = record.get(CsvFootnoteColumns.ELEMENT_URI.name);
            String context = record.get(CsvFootnoteColumns.CONTEXT.name);
            String unit = record.get(CsvFootnoteColumns.UNIT.name);

            if (!StringUtils.isBlank(elementName) && !StringUtils.isBlank(elementUri) && !StringUtils.isBlank(context)) {
                String key = StringUtils.join(Arrays.asList(new String[]{elementName,
                    elementUri, context, unit}), "|");
                footnoteHashMap.putIfAbsent("a" + DigestUtils.sha1Hex(key), new AtomicBoolean(false));
            }
        }
        }
    }

    /**
     * The whole file is read before any duplicate exception is thrown, so each repeated id and the
     * rows it repeats on can be reported together.
     */
    private void processContexts(String contextsCsvPath)
            throws IOException, XbrlImportException, ContextCsvDuplicateException {

        try (Reader in = new InputStreamReader(new FileInputStream(contextsCsvPath), CsvCommon.CHARSET)) {
        Iterable<CSVRecord> records = CsvCommon.CSV_FORMAT
                .parse(in);

        // Check duplicates
        Map<Integer, String> entries = new HashMap<>();
        // Once this is set it stays true. Later rows are no longer passed to processXbrlContext or
        // stored, but they are still checked against the ids stored so far.
        boolean hasDuplicates = false;
        int line = 2;
        Map<String, List<Integer>> duplicates = new HashMap<>();

        for (CSVRecord record : records) {

            String contextId = record.get(CsvContextColumns.CONTEXT_ID.name);
            // containsValue scans every stored id, so each row costs time proportional to the
            // number of rows already kept.
            if (entries.containsValue(contextId)) {
                hasDuplicates = true;
                duplicates.putIfAbsent(contextId, new ArrayList<>());
                // Only repeat rows are listed. For ids c1, c2, c1 on rows 2 to 4, the result is
                // {c1: [4]}.
                duplicates.get(contextId).add(line);
            }

            if (!hasDuplicates) {
                entries.put(line, contextId);

                XbrlContext xbrlContext = new XbrlContext();
                xbrlContext.getXbrlContextId().setContextId(record.get(CsvContextColumns.CONTEXT_ID.name));
                xbrlContext.setPeriod(record.get(CsvContextColumns.PERIOD.name));
                xbrlContext.setIdentifier(record.get(CsvContextColumns.IDENTIFIER.name));
                xbrlContext.setScheme(record.get(CsvContextColumns.SCHEME.name));
                xbrlContext.setSegment(record.get(CsvContextColumns.SEGMENT.name));
                xbrlContext.setScenario(record.get(CsvContextColumns.SCENARIO.name));

                // Rows before the first duplicate have already been handed to the subclass by the
                // time the exception is thrown.
                processXbrlContext(xbrlContext, contextsCsvPath, line);
            }

            line++;

        }

        if (hasDuplicates) {
            throw new ContextCsvDuplicateException(contextsCsvPath, duplicates);
        }
        }
    }

    /**
     * Uses the same duplicate scheme as processContexts, with the unit id as the key.
     */
    private void processUnits(String unitsCsvPath)
            throws IOException, XbrlImportException, UnitCsvDuplicateException {

        try (Reader in = new InputStreamReader(new FileInputStream(unitsCsvPath), CsvCommon.CHARSET)) {
        Iterable<CSVRecord> records = CsvCommon.CSV_FORMAT
                .parse(in);

        // Check duplicates
        Map<Integer, String> entries = new HashMap<>();
        boolean hasDuplicates = false;
        int line = 2;
        Map<String, List<Integer>> duplicates = new HashMap<>();

        for (CSVRecord record : records) {

            String unitId = record.get(CsvUnitColumns.UNIT_ID.name);
            if (entries.containsValue(unitId)) {
                hasDuplicates = true;
                duplicates.putIfAbsent(unitId, new ArrayList<>());
                duplicates.get(unitId).add(line);
            }

            if (!hasDuplicates) {
                entries.put(line, unitId);

                XbrlUnit xbrlUnit = new XbrlUnit();
                xbrlUnit.getXbrlUnitId().setUnitId(unitId);
                xbrlUnit.setContent(record.get(CsvUnitColumns.CONTENT.name));

                processXbrlUnit(xbrlUnit, unitsCsvPath, line);
            }

            line++;

        }

        if (hasDuplicates) {
            throw new UnitCsvDuplicateException(unitsCsvPath, duplicates);
        }
        }
    }

    /**
     * Every row is passed to processXbrlValue. The hash step only decides whether the fact also
     * gets an id.
     */
    private void processValues(String valuesCsvPath)
            throws IOException, XbrlImportException, NotFoundException {
        // источник для парсинга
        try (Reader in = new InputStreamReader(new FileInputStream(valuesCsvPath), CsvCommon.CHARSET)) {
        Iterable<CSVRecord> records = CsvCommon.CSV_FORMAT
                .parse(in);

        int line = 2;

        for (CSVRecord record : records) {
            XbrlValue xbrlValue = new XbrlValue();

            String contextId = record.get(CsvValueColumns.CONTEXT.name);
            xbrlValue.getXbrlValueId().setElementLabel(record.get(CsvValueColumns.ELEMENT_LABEL.name));

            String unitId = record.get(CsvValueColumns.UNIT.name);

            xbrlValue.setElementUri(record.get(CsvValueColumns.ELEMENT_URI.name));
            xbrlValue.setElementName(record.get(CsvValueColumns.ELEMENT_NAME.name));
            xbrlValue.setValue(record.get(CsvValueColumns.VALUE.name));
            xbrlValue.setNil(record.get(CsvValueColumns.NIL.name));
            xbrlValue.setTuple(record.get(CsvValueColumns.TUPLE.name));
            // An empty or non-numeric precision or decimals cell becomes null, not an error.
            xbrlValue.setPrecision(safeParseInt(record.get(CsvValueColumns.PRECISION.name)));
            xbrlValue.setDecimals(safeParseInt(record.get(CsvValueColumns.DECIMALS.name)));
            xbrlValue.setLang(record.get(CsvValueColumns.LANG.name));

            if (!StringUtils.isBlank(xbrlValue.getElementName())
                    && !StringUtils.isBlank(xbrlValue.getElementUri())
                    && !StringUtils.isBlank(contextId)) {
                // The key has to match the one built in generateFootnoteKeyFieldHash exactly, with
                // the same field order, "|" separator and "a" prefix. Otherwise the fact and its
                // footnote will not share an id.
                String hash = "a" + DigestUtils.sha1Hex(StringUtils.join(Arrays.asList(new String[]{
                    xbrlValue.getElementName(), xbrlValue.getElementUri(), contextId, unitId
                }), "|"));

                // Marks the footnote key as used and gives the fact that key as its id. Facts
                // without a matching footnote keep their default id.
                if (footnoteHashMap.keySet().contains(hash)) {
                    footnoteHashMap.get(hash).set(true);
                    xbrlValue.setId(hash);
                }

            }

            // Unlike the other callbacks, values receive their row number wrapped in a
            // PositionInfo.
            PositionInfo positionInfo = new PositionInfo();
            positionInfo.setRowNumber(line);

            processXbrlValue(contextId, unitId, xbrlValue, valuesCsvPath, positionInfo);

            line++;

        }
        }
    }

    /**
     * Returns the parsed number, or null for text that Integer.parseInt rejects. For example, "2"
     * gives 2, while "", "INF" or null give null.
     */
    public static Integer safeParseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Uses the same blank or "null" check as generateFootnoteKeyFieldHash, so both footnote passes
     * are skipped together.
     */
    private void processFootnotes(String footnotesCsvPath) throws IOException, XbrlImportException {

        if (StringUtils.isBlank(footnotesCsvPath) || StringUtils.equalsIgnoreCase(footnotesCsvPath, "null")) {
            return;
        }

        // источник для парсинга
        try (Reader in = new InputStreamReader(new FileInputStream(footnotesCsvPath), CsvCommon.CHARSET)) {
        Iterable<CSVRecord> records = CsvCommon.CSV_FORMAT
                .parse(in);

        int line = 2;

        for (CSVRecord record : records) {

            XbrlFootnote xbrlFootnote = new XbrlFootnote();
            xbrlFootnote.setFootnoteNo(record.get(CsvFootnoteColumns.FOOTNOTE_ID.name));
            // Only the content cell is trimmed. All other cells are stored exactly as read.
            xbrlFootnote.setContent(StringUtils.trim(record.get(CsvFootnoteColumns.CONTENT.name)));
            xbrlFootnote.setLanguage(record.get(CsvFootnoteColumns.LANGUAGE.name));
            xbrlFootnote.setExtendedLinkRole(record.get(CsvFootnoteColumns.EXTENDED_LINK_ROLE.name));
            xbrlFootnote.setLocatorRole(record.get(CsvFootnoteColumns.LOCATOR_ROLE.name));
            xbrlFootnote.setElementName(record.get(CsvFootnoteColumns.ELEMENT_NAME.name));
            xbrlFootnote.setElementUri(record.get(CsvFootnoteColumns.ELEMENT_URI.name));
            xbrlFootnote.setContext(record.get(CsvFootnoteColumns.CONTEXT.name));
            xbrlFootnote.setUnit(record.get(CsvFootnoteColumns.UNIT.name));

            String elementName = xbrlFootnote.getElementName();
            String elementUri = xbrlFootnote.getElementUri();
            String context = xbrlFootnote.getContext();

            if (!StringUtils.isBlank(elementName) && !StringUtils.isBlank(elementUri) && !StringUtils.isBlank(context)) {
                String key = StringUtils.join(Arrays.asList(new String[]{elementName,
                    elementUri, context, xbrlFootnote.getUnit()}), "|");
                // This is the same id that processValues gave the matching fact, and it is what
                // links the footnote to that fact. Rows missing a name, URI or context get no fact
                // id.
                xbrlFootnote.setFootnoteFactId("a" + DigestUtils.sha1Hex(key));
            }

            // Every footnote row is delivered, even one whose key matched no fact. The flags in
            // footnoteHashMap show which keys were matched.
            processXbrlFootnote(xbrlFootnote, footnotesCsvPath, line);

            line++;

        }
        }
    }

    // контексты
    @Override
    public abstract void processXbrlContext(XbrlContext xbrlContext, String xbrlXmlPath,
            Integer positionLine);

    // факты
    @Override
    public abstract void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue,
            String xbrlXmlPath, PositionInfo positionInfo) throws NotFoundException;

    // единицы измерения
    @Override
    public abstract void processXbrlUnit(XbrlUnit xbrlUnit, String xbrlXmlPath,
            Integer positionLine);

    // сноски
    @Override
    public abstract void processXbrlFootnote(XbrlFootnote xbrlFootnote,
            String xbrlXmlPath, Integer positionLine);

}
