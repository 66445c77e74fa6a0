/*
 * Converts a validator's log output into ValidationEvent objects for an XbrlReport. Text rows are
 * split on COLUMN_DIVIDER by parse, with their Python-style refs and args columns rewritten as
 * JSON first. XML logs, read from a file or a string, go through processXmlLines, which walks the
 * StAX reader once and collects a ValidationLogEntry per entry element. Assertion-message and
 * calculation entries are handed to helper loops that advance the same reader to the end of their
 * entry. buildValidationEventList then joins the entries with formula and concept data taken from
 * the report. Every method is static and shares the JSON mapper and a cancellation flag.
 */
package ru.ixravik.xbrl.core.arelle;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.arelle.data.output.ArgUnsatisfied;
import ru.ixravik.xbrl.core.arelle.data.output.Ref;
import ru.ixravik.xbrl.core.model.PresentationConcept;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.validation.Dimension;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.model.validation.ValidationItemRef;
import ru.ixravik.xbrl.core.model.validation.ValidationItemRefContext;
import ru.ixravik.xbrl.core.model.validation.ValidationLogEntry;
import ru.ixravik.xbrl.core.model.validation.ValidationRefMessageId;
import ru.ixravik.xbrl.core.utils.TextUtils;

/**
 * Holds no data of its own beyond the two static fields; creating an instance only matters because
 * the constructor swaps in a more lenient mapper.
 */
public class ArelleOutputParser {

    private static final Logger log = LoggerFactory.getLogger(ArelleOutputParser.class);

    /**
     * Constructing an instance replaces the shared static mapper with one that accepts
     * single-quoted JSON. Every later static call, from any caller, then uses it; before any
     * instance exists, parseRefs and parseArgs use the default mapper set on the field.
     */
    public ArelleOutputParser() {
        JsonFactory factory = new JsonFactory();
        factory.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
        mapper = new ObjectMapper(factory);
    }

    /**
     * Column names in the order the columns appear in a text row: parse maps cols[i] to
     * AVAILABLE_OPTIONS[i]. Reordering this array changes which column feeds which field, and its
     * length is the minimum number of columns a row must have.
     */
    public static final String[] AVAILABLE_OPTIONS = {"messageCode", "message", "file", "refs", "levelname", "args"};
    
    /**
     * split and replaceAll treat both dividers as regular expressions; they hold no special
     * characters, so they match literally. ROW_DIVIDER is removed before a row is split, and it is
     * also used to cut a message into rows.
     */
    public static final String COLUMN_DIVIDER = " DIVIDER ";
    public static final String ROW_DIVIDER = " ENDOFROW";

    private static final String ENTRY = "entry";
    private static final String CODE = "code";
    private static final String FORMULA_ASSERTION_UNSATISFIED = "formula:assertionUnsatisfied";
    private static final String CALCULATION_INCONSISTENCY = "calcInconsistency";
    private static final String MESSAGE = "message";
    private static final String REF = "ref";
    private static final String PROPERTY = "property";
    private static final String LEVEL = "level";
    private static final String LABEL = "label";
    private static final String FACT_VAR_BINDINGS = "factVarBindings";
    /**
     * A binding's value is compared with this text ignoring case; on a match the binding stores
     * this exact text instead of being cut at its first space.
     */
    private static final String FALL_BACK = "fallback [0]";

    private static final String HREF = "href";

    //Номер строки в файле
    private static final String SOURCE_LINE = "sourceLine";

    private static final String NAME = "name";
    private static final String VALUE = "value";


    private static final String Q_NAME = "QName";
    private static final String CONTEXT_REF = "contextRef";

    private static final String ENTITY = "entity";
    private static final String SCHEME = "scheme";
    private static final String DIMENSIONS = "dimensions";
    private static final String INSTANT = "instant";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";

    private static final String LINK_ROLE = "linkrole";
    private static final String REPORTED_SUM = "reportedSum";
    private static final String COMPUTED_SUM = "computedSum";

    //Вес показателя в формуле
    private static final String WEIGHT = "weight";

    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String TYPE = "type";

    private static final String WARNING = "WARNING";

    private static final String VARIABLE = "variable";

    private static final String TEST = "test";
    private static final String TEST_RIGHT = "test-right";

    private static final String UNIT_REF = "unitRef";

    /**
     * Shared by parseRefs and parseArgs. The constructor overwrites it, so which mapper is active
     * depends on whether an instance has been created yet.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Shared by every parse in the JVM: the main XML loop and the calculation loop return early
     * once it is true. Nothing in this class resets it, so after a cancel the caller must set it
     * back to false, or each later XML parse stops after reading its first event.
     */
    private static Boolean isLastActionCancelled = false;

    /**
     * Разбор одной подстроки файла вывода аррель валидатора.
     */
    public static ValidationEvent parse(String text) {
        //Удаляем начальную и конечную кавычку (если есть)
        text = TextUtils.removeBoundaryQuotes(text);

        //Удаляем маркер переноса строки
        text = text.replaceAll(ArelleOutputParser.ROW_DIVIDER, "");

        // Example: the row "c1 DIVIDER Text DIVIDER f.xml DIVIDER () DIVIDER ERROR DIVIDER ()
        // ENDOFROW" loses its ENDOFROW marker and splits into six columns. These map in order to
        // messageCode, message, file, refs, levelname and args; any column past the sixth is
        // ignored.
        String[] cols = text.split(ArelleOutputParser.COLUMN_DIVIDER);

        //Некоректная строка
        if (cols.length < ArelleOutputParser.AVAILABLE_OPTIONS.length) {
            // A short row that still contains a divider counts as broken and yields null, which
            // callers treat as unparseable. A row with no divider at all is kept as free text in
            // the message.
            if (StringUtils.contains(text, ArelleOutputParser.COLUMN_DIVIDER)) {
                return null;
            } else {
                ValidationEvent validationEvent = new ValidationEvent();
                validationEvent.setMessage(text);
                return validationEvent;
            }
        }
        Map<String, String> colsMap = new HashMap<>();
        for (int i = 0; i < ArelleOutputParser.AVAILABLE_OPTIONS.length; i++) {
            colsMap.put(ArelleOutputParser.AVAILABLE_OPTIONS[i], cols[i].trim());
        }
        ValidationEvent validationEvent = new ValidationEvent();
        // The code column gets its own boundary-quote removal, because the earlier removal applied
        // only to the ends of the whole row.
        String messageCode = colsMap.get("messageCode");
        messageCode = TextUtils.removeBoundaryQuotes(messageCode);
        validationEvent.setMessageCode(messageCode);
        validationEvent.setMessage(colsMap.get("message"));
        validationEvent.setFileName(colsMap.get("file"));
        validationEvent.setRefsString(colsMap.get("refs"));
        validationEvent.setLevel(colsMap.get("levelname"));
        validationEvent.setArgsString(colsMap.get("args"));

        // refs and args arrive as Python-style literals. Both pass through repairJson and come
        // back null when the column is "()" or does not map to the target type, so later steps
        // must accept null refs and args.
        Ref[] refs = parseRefs(colsMap.get("refs"));
        validationEvent.setRefs(refs);

        Map<String, String> args = parseArgs(colsMap.get("args"));
        // A message_errors argument overrides the message column. Each "¬" in it becomes a double
        // quote, and the fixed text is also written back into args, so later readers of args see
        // the same string.
        if (args != null && args.containsKey("message_errors")) {
            //Разбираем аргументы
            String message_errors = args.get("message_errors");
            if (message_errors != null) {
                args.put("message_errors", message_errors.replaceAll("¬", "\""));
                validationEvent.setMessage(args.get("message_errors"));
            }

        }
        validationEvent.setArgs(args);

        // The first reference wins: its source line becomes the row number, and its href replaces
        // the file name taken from the file column above.
        if (refs != null && refs.length > 0) {
            Ref firstRef = refs[0];
            validationEvent.setRowNum(firstRef.getSourceLine());
            validationEvent.setFileName(firstRef.getHref());
        }


        return validationEvent;
    }


    /**
     * Returns null instead of throwing, both for an empty "()" column and for any JSON that does
     * not map onto an array of Ref; this failure is not logged.
     */
    private static Ref[] parseRefs(String refsJsonString) {
        refsJsonString = repairJson(refsJsonString);
        if (refsJsonString == null) {
            return null;
        }
        try {
            Ref[] refs = mapper.reader()
                    .forType(Ref[].class)
                    .readValue(refsJsonString);
            return refs;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Expects a flat JSON object whose values can be read as strings. On failure it logs the
     * repaired text and the exception and returns null, so a bad args column leaves the event
     * without args.
     */
    private static Map<String, String> parseArgs(String argsJsonString) {
        argsJsonString = repairJson(argsJsonString);
        if (argsJsonString == null) {
            return null;
        }
        try {
            Map<String, String> arg = mapper.readValue(argsJsonString,
                    new TypeReference<Map<String, String>>() {
                    }
            );
            return arg;
        } catch (IOException e) {
            log.error("Arg parse error: " + argsJsonString);
            log.error(e.toString());
            return null;
        }
    }

    /**
     * Заменяет символы одинарных кавычек (Python syntax) в аргументе на двойные кавычки (JSON syntax)
     */
    private static String repairJson(String json) {
        if (json == null || json.equals("()")) {
            return null;
        }
        //Заменяем кавычки в значении атрибута
        String[] quotedStrings = StringUtils.substringsBetween(json, "\"", "\"");
        if (quotedStrings != null) {
            final String[] repairedStrings = Arrays.stream(quotedStrings)
                    .map(s -> {
                        return s.replaceAll("'", "```").replaceAll("\"", "```");
                    })
                    .toArray(String[]::new);
            for (int i = 0; i < quotedStrings.length; i++) {
                // String.replace rewrites every literal occurrence of the piece anywhere in the
                // text, not only the one between quotes.
                json = json.replace(quotedStrings[i], repairedStrings[i]);
            }
        }

        if (json.equals("()")) {
            return null;
        }
        //Заменяем синтаксис одинарных кавычек
        json = json.replaceAll("'", "\"");
        //Восстанавливаем одинарные кавычки в значении атрибута
        json = json.replaceAll("```", "'");
        return json;
    }

    /**
     * Validation-mode read of a log file, with no per-entry consumer.
     */
    public static List<ValidationEvent> parseXmlValidation(String filePath, XbrlReport xbrlReport) {
        return parseXmlFileValidation(filePath, xbrlReport, true, null);
    }

    /**
     * isValidation picks between two readings of the log. true keeps only assertion, message and
     * calculation entries and links messages to assertions; false keeps every entry as written and
     * passes each finished one to validationLogEntryConsumer when it is given. Both lookup maps
     * are built once per call and are only read afterwards.
     */
    public static List<ValidationEvent> parseXmlFileValidation(String filePath, XbrlReport xbrlReport,
                                                               Boolean isValidation,
                                                               Consumer<ValidationLogEntry> validationLogEntryConsumer) {
        Map<String, XbrlFormula> xbrlFormulaMap = getXbrlFormulaMap(xbrlReport);
        Map<String, String> xbrlConceptMap = getConceptMap(xbrlReport);

        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // Coalescing delivers each run of text as one event, so getElementText returns a whole
        // message. External entities are not resolved while the log is read.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return processXmlFile(xmlInputFactory, filePath, isValidation, validationLogEntryConsumer,
                        xbrlFormulaMap, xbrlConceptMap
        );
    }
    
    /**
     * Same as the file variant but reads an in-memory string, always in validation mode and with
     * no consumer.
     */
    public static List<ValidationEvent> parseXmlStringValidation(String xmlStr, XbrlReport xbrlReport) {
        Map<String, XbrlFormula> xbrlFormulaMap = getXbrlFormulaMap(xbrlReport);
        Map<String, String> xbrlConceptMap = getConceptMap(xbrlReport);

        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return processXmlString(xmlStr, xmlInputFactory, xbrlFormulaMap, xbrlConceptMap);
    }

    private static List<ValidationEvent> processXmlString(String str,
                                                          XMLInputFactory xmlInputFactory,
                                                          Map<String, XbrlFormula> xbrlFormulaMap,
                                                          Map<String, String> xbrlConceptMap
                                                          ) {
        try {
            // The string is turned into UTF-8 bytes for the reader. Stream errors are logged
            // together with the full input and then end in an empty list.
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(
                    IOUtils.toInputStream(str, Charset.forName("UTF-8"))
            );
            return processXmlLines(reader, true, null,
                    xbrlFormulaMap, xbrlConceptMap);
        } catch (XMLStreamException e) {
            log.error(String.format("Str = %s;", str == null ? "null" : str));
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return Collections.emptyList();
    }


    private static List<ValidationEvent> processXmlFile(XMLInputFactory xmlInputFactory,
                                                          String filePath,
                                                        Boolean isValidation,
                                                        Consumer<ValidationLogEntry> validationLogEntryConsumer,
                                                        Map<String, XbrlFormula> xbrlFormulaMap,
                                                        Map<String, String> xbrlConceptMap
    )  {
        // try-with-resources closes the file however processing ends. Stream, missing-file and I/O
        // errors are printed and an empty list is returned, so callers cannot tell a failed read
        // from a log with no events.
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            return processXmlLines(reader, isValidation, validationLogEntryConsumer, xbrlFormulaMap, xbrlConceptMap);
        } catch (XMLStreamException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Single pass over the log, driven by element names compared ignoring case. The entry start
     * tag decides whether the entry is read here. While isEntryForParsing is true, message, ref
     * and property elements fill validationLogEntry, currentValidationItemRef and
     * currentContextRef; each is handed on and replaced when its end tag arrives. Entries passed
     * to parseAssertionMessage or parseCalculationInconsistency are read by those calls, which
     * advance this same reader.
     */
    private static List<ValidationEvent> processXmlLines(XMLStreamReader reader,
                                                         Boolean isValidation,
                                                         Consumer<ValidationLogEntry> validationLogEntryConsumer,
                                                         Map<String, XbrlFormula> xbrlFormulaMap,
                                                         Map<String, String> xbrlConceptMap
                                                         ) throws XMLStreamException {
        // A null reader gives null, not an empty list.
        if (reader == null) {
            return null;
        }
        List<ValidationLogEntry> validationLogEntryList = new ArrayList<>();
        ValidationLogEntry validationLogEntry = new ValidationLogEntry();
        
        //Существуют Assertion ошибки с одинаковым кодом, но разным значением message
        Map<ValidationRefMessageId, String> messageCacheMap = new LinkedHashMap<>();
        // Ids of messageCacheMap with the newest at index 0; the list order decides which id is
        // evicted next.
        List<ValidationRefMessageId> validationRefMessageIdList = new LinkedList<>();

        // Entries whose assertion ref was read before any message for its (id, label) key existed;
        // a later message entry fills them in.
        Map<ValidationRefMessageId, ValidationLogEntry> assertionCacheMap = new LinkedHashMap<>();
        List<ValidationRefMessageId> validationRefAssertionIdList = new LinkedList<>();

        // Filled by property elements and added to the current entry at each ref end tag, then
        // replaced with a fresh one.
        ValidationItemRef currentValidationItemRef = new ValidationItemRef();

        Boolean isEntryForParsing = false;
        // Depth inside a contextRef property: 0 outside it, 1 inside it, and higher within its
        // nested properties. While it is above 0, property values go to currentContextRef instead
        // of the ref's propertyMap.
        Integer contextRefLevel = 0;
        // Each of the two caches holds at most cacheSize + 1 ids. Once a list holds 11 ids, the
        // oldest one, at index 10, is evicted before the new id is put at index 0. A message and
        // an assertion that lie further apart than that are never joined.
        int cacheSize = 10;

        ValidationItemRefContext currentContextRef = new ValidationItemRefContext();

        while (reader.hasNext()) {

            int eventType = reader.next();

            // Checked after every event, so a cancel takes effect in the middle of a file; entries
            // already gathered are dropped.
            if (isLastActionCancelled) {
                return Collections.emptyList();
            }

            switch (eventType) {
                case XMLEvent.START_ELEMENT:

                    String currentStartElement = reader.getName().toString();

                    // In validation mode only the code attribute chooses the path. An exact
                    // assertion-unsatisfied code is read here; a code containing the calculation
                    // or message marker goes to a helper that reads the entry to its end; any
                    // other code leaves the entry unread. The level attribute is remembered in
                    // every case. In the other mode every entry is read, and its code and level
                    // are copied directly.
                    if (StringUtils.equalsIgnoreCase(ENTRY, currentStartElement)) {

                        String level = "";

                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            if (isValidation) {
                                if (StringUtils.equalsIgnoreCase(CODE, attributeName.toString())) {
                                    if (StringUtils.equalsIgnoreCase(attributeValue, FORMULA_ASSERTION_UNSATISFIED)) {
                                        validationLogEntry.setCode(FORMULA_ASSERTION_UNSATISFIED);
                                        isEntryForParsing = true;
                                    } else {
                                        if (StringUtils.containsIgnoreCase(attributeValue, CALCULATION_INCONSISTENCY)) {
                                            // The helper has moved the reader past this start tag,
                                            // so reading further attributes would fail. The break
                                            // leaves the attribute loop before that can happen.
                                            parseCalculationInconsistency(reader, validationLogEntryList);
                                            break;
                                        } else if (StringUtils.containsIgnoreCase(attributeValue, MESSAGE)) {
                                            // Yields a one-element map from the (id, label) key to
                                            // the message text, or null when the text or the key
                                            // cannot be read.
                                            Map<ValidationRefMessageId, String> entryMessage = parseAssertionMessage(reader, validationLogEntryList);

                                            //Сообщение не удалось разобрать => данный entry не нужно обрабатывать
                                            if (entryMessage == null) {
                                                isEntryForParsing = false;
                                                break;
                                            }
                                            //Имеется следующий entry у которого изменен текст ошибки
                                            ValidationRefMessageId processedMessageId = entryMessage.keySet().iterator().next();
                                            String message = entryMessage.get(processedMessageId);
                                            ValidationLogEntry cachedValidationLogEntry = assertionCacheMap.get(processedMessageId);
                                            if (cachedValidationLogEntry != null
                                                    && StringUtils.isBlank(cachedValidationLogEntry.getMessage())
                                                    && !StringUtils.isBlank(message)) {
                                                cachedValidationLogEntry.setMessage(message);
                                            }
                                            if (validationRefMessageIdList.size() > cacheSize) {
                                                messageCacheMap.remove(validationRefMessageIdList.get(cacheSize));
                                                validationRefMessageIdList.remove(cacheSize);
                                            }
                                            messageCacheMap.put(processedMessageId, message);
                                            validationRefMessageIdList.add(0, processedMessageId);
                                            break;
                                        } else {
                                            // continue only moves to the next attribute, so a
                                            // level attribute that comes later is still read. The
                                            // entry itself is skipped because isEntryForParsing
                                            // stays false.
                                            isEntryForParsing = false;
                                            continue;
                                        }
                                    }
                                }
                                if (StringUtils.equalsIgnoreCase(LEVEL, attributeName.toString())) {
                                    level = attributeValue;
                                }

                            } else {
                                // In the non-validation reading, every entry is parsed, whatever
                                // its code.
                                isEntryForParsing = true;
                                    if (StringUtils.equalsIgnoreCase(CODE, attributeName.toString())) {
                                        validationLogEntry.setCode(attributeValue);
                                    }
                                    if (StringUtils.equalsIgnoreCase(LEVEL, attributeName.toString())) {
                                        validationLogEntry.setLevel(attributeValue);
                                    }
                            }
                        }
                        // The level is applied after all attributes are read, because it can come
                        // before or after the code attribute.
                        if (isValidation && isEntryForParsing) {
                            validationLogEntry.setLevel(level);
                        }
                        // The entry start tag carries no message, ref or property data, so the
                        // loop moves straight on to the next event.
                        continue;
                    }

                    // Child elements of an entry that was not selected are ignored.
                    if (!isEntryForParsing) {
                        break;
                    }

                    //Старт тегов, в которых записана информация об ошибке
                    if (StringUtils.equalsIgnoreCase(MESSAGE, currentStartElement)) {
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.isNotBlank(attributeName.toString())) {
                                validationLogEntry.getMessageAttributeMap().put(attributeName.toString(), reader.getAttributeValue(i));
                            }
                        }

                        // getElementText reads the message text and leaves the reader on its end
                        // tag, so the END_ELEMENT branch for message is not reached from here. The
                        // text is itself a divider-separated row, and parse splits it to recover
                        // the args that name the failed assertion and its variable bindings.
                        String message = reader.getElementText();
                        ValidationEvent parsedMessage = parse(message);
                        if (parsedMessage == null) {
                            // Without a parsed row the entry has no ArgUnsatisfied, which later
                            // makes it a warning of type valueAssertion.
                            validationLogEntry.setArgUnsatisfied(null);
                        } else {
                            // Keeps the parsed message column, which buildValidationEventList
                            // later copies into the event's args.
                            validationLogEntry.getMessageAttributeMap().put("args_message_error", parsedMessage.getMessage());
                            validationLogEntry.setArgUnsatisfied(getArgUnsatisfied(parsedMessage.getArgs()));

                            // In the non-validation reading, the entry message becomes a short
                            // form of the first row. With four or more columns it is the first
                            // three joined by spaces (code, message and file, in AVAILABLE_OPTIONS
                            // order); with fewer it is the first column alone.
                            if (!isValidation && StringUtils.isNotBlank(message)) {
                                String preparedMessage = message;
                                String[] rows = message.split(ROW_DIVIDER);
                                if (rows.length > 0) {
                                    String[] cols = rows[0].split(COLUMN_DIVIDER);
                                    String newMessage;
                                    if (cols.length >= 4) {
                                        newMessage = cols[0] + " " + cols[1] + " " + cols[2];
                                    } else {
                                        newMessage = cols[0];
                                    }
                                    validationLogEntry.setMessage(newMessage);
                                }
                            }
                        }
                        break;
                    } else if (StringUtils.equalsIgnoreCase(REF, currentStartElement)) {
                        // Takes href and sourceLine from the ref tag. An unparsable sourceLine is
                        // traced and the line is left unset.
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.equalsIgnoreCase(HREF, attributeName.toString())) {
                                currentValidationItemRef.setHref(reader.getAttributeValue(i));
                            }
                            if (StringUtils.equalsIgnoreCase(SOURCE_LINE, attributeName.toString())) {
                                try {
                                    currentValidationItemRef.setSourceLine(Long.parseLong(reader.getAttributeValue(i)));
                                } catch (NumberFormatException e) {
                                    log.trace("Ошибка. Не удалось распознать номер строки. Парсинг результата валидации. Значение {}", reader.getAttributeValue(i));
                                }

                            }
                        }
                        break;
                    } else if (StringUtils.equalsIgnoreCase(PROPERTY, currentStartElement)) {
                        // Trace: a contextRef start leaves the depth at 0 here, and the switch
                        // raises it to 1. A nested entity start raises it to 2 and its end lowers
                        // it to 1. The contextRef end lowers it to 0, which attaches the finished
                        // context to the ref. Because of this, contextRef itself is never stored
                        // in propertyMap.
                        if (contextRefLevel > 0) {
                            contextRefLevel++;
                        }
                        String name = null;
                        String value = null;
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.equalsIgnoreCase(NAME, attributeName.toString())) {
                                name = reader.getAttributeValue(i);
                            }
                            if (StringUtils.equalsIgnoreCase(VALUE, attributeName.toString())) {
                                value = reader.getAttributeValue(i);
                            }
                        }

                        switch (name) {
                            case CONTEXT_REF:
                                contextRefLevel++;
                                currentContextRef.setName(value);
                                break;
                            case ENTITY:
                                currentContextRef.setEntity(value);
                                break;
                            case SCHEME:
                                currentContextRef.setScheme(value);
                                break;
                            case INSTANT:
                                currentContextRef.setInstant(value);
                                break;
                            case START_DATE:
                                currentContextRef.setStartDate(value);
                                break;
                            case END_DATE:
                                currentContextRef.setEndDate(value);
                                break;
                            case DIMENSIONS:
                                // processDimensionsContextProperty reads up to and including the
                                // end tag of this dimensions property. The decrement therefore
                                // stands in for an END_ELEMENT this loop never sees. The value
                                // attribute is kept as a ready-made section label.
                                currentContextRef.setDimensions(
                                        processDimensionsContextProperty(reader));
                                currentContextRef.setDimensionsLabel(value);
                                contextRefLevel--;
                                break;
                        }
                        // Only properties at depth 0 are stored by name. For example, a test
                        // property stored here is what marks a ref as an assertion ref when its
                        // end tag arrives.
                        if (StringUtils.isNotBlank(name) && contextRefLevel == 0) {
                            currentValidationItemRef.getPropertyMap().put(name, value);
                        }
                        break;
                    }
                    break;
                case XMLEvent.END_ELEMENT:
                    if (!isEntryForParsing) {
                        break;
                    }
                    String currentEndElement = reader.getName().toString();

                    if (StringUtils.equalsIgnoreCase(ENTRY, currentEndElement)) {
                        //Заполнили результат парсинга для одной ошибки
                        if (!isValidation && validationLogEntryConsumer != null) {
                            validationLogEntryConsumer.accept(validationLogEntry);
                        }
                        validationLogEntryList.add(validationLogEntry);
                        validationLogEntry = new ValidationLogEntry();
                        break;
                    } else if (StringUtils.equalsIgnoreCase(MESSAGE, currentEndElement)) {
                    } else if (StringUtils.equalsIgnoreCase(REF, currentEndElement)) {
                        // A ref with a test property belongs to an assertion, and its (id, label)
                        // key looks up a message read earlier from a message entry. When no
                        // message is cached, the entry is remembered under that key so a later
                        // message entry can fill it. Entries that already have a message are never
                        // cached.
                        Map<String, String> propertyMap = currentValidationItemRef.getPropertyMap();
                        if (isValidation && propertyMap.containsKey(TEST)) {
                            //Окончание ошибки формул
                            String id = propertyMap.get(ID);
                            String label = propertyMap.get(LABEL);
                            validationLogEntry.setMessage(messageCacheMap.get(new ValidationRefMessageId(id, label)));
                            if (StringUtils.isBlank(validationLogEntry.getMessage())) {
                                if (validationRefAssertionIdList.size() > cacheSize) {
                                    assertionCacheMap.remove(validationRefAssertionIdList.get(cacheSize));
                                    validationRefAssertionIdList.remove(cacheSize);
                                }
                                ValidationRefMessageId processedMessageId = new ValidationRefMessageId(id, label);
                                assertionCacheMap.put(processedMessageId, validationLogEntry);
                                validationRefAssertionIdList.add(0, processedMessageId);
                            }
                        }

                        // Every ref is added to the entry, whether or not it had a test property.
                        validationLogEntry.getValidationItemRefList().add(currentValidationItemRef);
                        currentValidationItemRef = new ValidationItemRef();

                        break;
                    } else if (StringUtils.equalsIgnoreCase(PROPERTY, currentEndElement)) {
                        // Only end tags inside a contextRef change the depth. Once the depth is
                        // back at 0, the context is attached and a fresh one is started.
                        if (contextRefLevel > 0) {
                            contextRefLevel--;
                            if (contextRefLevel == 0) {
                                currentValidationItemRef.setContextRef(currentContextRef);
                                currentContextRef = new ValidationItemRefContext();
                            }
                        }
                    }
                        break;
            }

        }
        // Events are built only after the whole log is read, so messages filled in late still
        // reach their entries before conversion.
        return buildValidationEventList(xbrlFormulaMap, xbrlConceptMap, validationLogEntryList);
    }

    /**
     * Maps a concept name to its label. Null concepts and blank names are skipped, and a repeated
     * name keeps the last label. buildValidationEventList uses the map to show a label in place of
     * a QName.
     */
    private static Map<String, String> getConceptMap(XbrlReport xbrlReport) {
        Map<String, String> xbrlConceptMap = new HashMap<>();
        List<PresentationConcept> xbrlReportConceptList = xbrlReport.getXbrlReportConceptList();
        if (!CollectionUtils.isEmpty(xbrlReportConceptList)) {
            for (PresentationConcept presentationConcept : xbrlReportConceptList) {
                if (presentationConcept == null) {
                    continue;
                }
                String name = presentationConcept.getName();
                if (StringUtils.isBlank(name)) {
                    continue;
                }
                xbrlConceptMap.put(name, presentationConcept.getLabel());
            }
        }
        return xbrlConceptMap;
    }

    /**
     * Keyed by formula name, which buildValidationEventList compares with the label argument of an
     * unsatisfied assertion. A repeated name keeps the last formula.
     */
    private static Map<String, XbrlFormula> getXbrlFormulaMap(XbrlReport xbrlReport) {
        Map<String, XbrlFormula> xbrlFormulaMap = new HashMap<>();
        List<XbrlFormula> xbrlFormulaList = xbrlReport.getXbrlReportFormulaList();
        if (!CollectionUtils.isEmpty(xbrlFormulaList)) {
            for (XbrlFormula xbrlFormula : xbrlFormulaList) {
                if (xbrlFormula == null) {
                    continue;
                }
                xbrlFormulaMap.put(xbrlFormula.getName(), xbrlFormula);
            }
        }
        return xbrlFormulaMap;
    }

    /**
     * Reads one message entry up to its end tag. The message text is parsed as a divider row and
     * replaced by its message column, while id and label properties, at any depth, form the key.
     * Returns null when the row is broken, the stream ends, or the id, label or message is blank.
     * After the early null from a broken row, the reader is still inside the entry.
     */
    private static Map<ValidationRefMessageId, String> parseAssertionMessage(XMLStreamReader reader,
                                                                    List<ValidationLogEntry> validationLogEntryList) throws XMLStreamException {
        if (reader == null || validationLogEntryList == null) {
            return null;
        }
        ValidationRefMessageId currentValidationRefMessageId = new ValidationRefMessageId();
        String message = null;
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLEvent.START_ELEMENT:

                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(MESSAGE, currentStartElement)) {
                        message = reader.getElementText();
                        ValidationEvent parsedMessage = parse(message);
                        if (parsedMessage == null) {
                            return null;
                        }
                        message = parsedMessage.getMessage();
                        break;
                    } else if (StringUtils.equalsIgnoreCase(PROPERTY, currentStartElement)) {
                        String name = null;
                        String value = null;
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.equalsIgnoreCase(NAME, attributeName.toString())) {
                                name = reader.getAttributeValue(i);
                            }
                            if (StringUtils.equalsIgnoreCase(VALUE, attributeName.toString())) {
                                value = reader.getAttributeValue(i);
                            }
                        }
                        if (StringUtils.equals(name, ID)) {
                            currentValidationRefMessageId.setId(value);
                        }
                        if (StringUtils.equals(name, LABEL)) {
                            currentValidationRefMessageId.setLabel(value);
                        }
                    }
                    break;

                case XMLEvent.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(ENTRY, currentEndElement)) {
                        //Заполнили результат парсинга для сообщение ошибки и его ID
                        if (StringUtils.isBlank(currentValidationRefMessageId.getId()) ||
                                StringUtils.isBlank(currentValidationRefMessageId.getLabel()) ||
                                StringUtils.isBlank(message)) {
                            //некорректные данные сообщения
                            return null;
                        }
                        HashMap<ValidationRefMessageId, String> assertionMessage = new HashMap<>();
                        assertionMessage.put(currentValidationRefMessageId, message);
                        return assertionMessage;
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Reads one calculation entry up to its end tag, gathers the summation into a CalcVal, and
     * then adds one ValidationLogEntry for it. Refs without a weight property form the total; refs
     * with a weight are its items and must come after the total. A cancel returns without adding
     * anything.
     */
    private static void parseCalculationInconsistency(XMLStreamReader reader, List<ValidationLogEntry> validationLogEntryList) throws XMLStreamException {
        if (reader == null || validationLogEntryList == null) {
            return ;
        }
        CalcVal calcVal = new CalcVal();
        while (reader.hasNext()) {

            if (isLastActionCancelled) {
                return;
            }

            int eventType = reader.next();
            switch (eventType) {
                case XMLEvent.START_ELEMENT:
                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(MESSAGE, currentStartElement)) {
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.equalsIgnoreCase(LINK_ROLE, attributeName.toString())) {
                                calcVal.setLinkrole(reader.getAttributeValue(i));
                            }
                            if (StringUtils.equalsIgnoreCase(REPORTED_SUM, attributeName.toString())) {
                                calcVal.setReported(reader.getAttributeValue(i));
                            }
                            if (StringUtils.equalsIgnoreCase(COMPUTED_SUM, attributeName.toString())) {
                                calcVal.setComputed(reader.getAttributeValue(i));
                            }

                        }
                    } else if (StringUtils.equalsIgnoreCase(REF, currentStartElement)) {
                        // Refs without a QName, including refs with no href, which come back
                        // empty, are skipped.
                        ValidationItemRef validationItemRef = parseCalculationRef(reader, calcVal);
                        if (validationItemRef != null && !StringUtils.isBlank(validationItemRef.getPropertyMap().get(Q_NAME))) {
                            String weight = validationItemRef.getPropertyMap().get(WEIGHT);

                            //Если пустой вес, то правая часть формулы
                            if (StringUtils.isBlank(weight)) {
                                // The total is variable $1, and its test starts as "$1 ="; items
                                // are numbered from 2 in the order they appear.
                                validationItemRef.getPropertyMap().put(TEST, "$" + 1 + " =");
                                validationItemRef.getPropertyMap().put(VARIABLE, "$" + 1);
                                calcVal.setValidationItemRef(validationItemRef);
                        } else {
                                //левая часть формулы
                                ValidationItemRef existValidationItemRef = calcVal.getValidationItemRef();
                                if (existValidationItemRef == null) {
                                    log.error("Правая часть до левой!!!");
                                    //Не может быть такого, что левая часть формулы появится раньше правой
                                    continue;
                                }
                                String testRight = existValidationItemRef.getPropertyMap().get(TEST_RIGHT);
                                calcVal.getValidationItemRefList().add(validationItemRef);
                                // Example: the first item makes the list size 1, so it becomes $2;
                                // the second becomes $3. test-right then reads
                                // buildCalculationWeightValue(w1, true) + "$2" +
                                // buildCalculationWeightValue(w2, false) + "$3", where true marks
                                // the first term.
                                int currentNumber = calcVal.getValidationItemRefList().size() + 1;
                                validationItemRef.getPropertyMap().put(NUMBER, String.valueOf(currentNumber));
                                validationItemRef.getPropertyMap().put(VARIABLE, "$" + currentNumber);

                                if (StringUtils.isBlank(testRight)) {
                                    testRight = TextUtils.buildCalculationWeightValue(weight, true) + "$" + currentNumber;
                                } else {
                                    testRight += TextUtils.buildCalculationWeightValue(weight, false) + "$" + currentNumber;
                                }
                                existValidationItemRef.getPropertyMap().put(TEST_RIGHT, testRight);
                            }
                        }
                    }
                    break;
                case XMLEvent.END_ELEMENT:
                    String endElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(ENTRY, endElement)) {
                        addCalculationToValidationLogEntry(calcVal, validationLogEntryList);
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Needs a total ref in calcVal. The first ref of the new entry describes the whole check: its
     * test joins "$1 =" with test-right, and the id "0" makes buildValidationEventList take its id
     * and formula. One ref per item follows, carrying number, QName, context and variable. The
     * entry never gets an ArgUnsatisfied, so it later becomes a valueAssertion warning that keeps
     * the calculation message.
     */
    private static void addCalculationToValidationLogEntry(CalcVal calcVal, List<ValidationLogEntry> validationLogEntryList) {
        ValidationLogEntry validationLogEntry = new ValidationLogEntry();
        ValidationItemRef validationItemRef = new ValidationItemRef();

        ValidationItemRef validationItemRefMain = calcVal.getValidationItemRef();

        Map<String, String> propertyMap = validationItemRefMain.getPropertyMap();
        String test = propertyMap.get(TEST) + propertyMap.get(TEST_RIGHT);
        validationItemRef.setContextRef(validationItemRefMain.getContextRef());
        validationItemRef.getPropertyMap().put(TEST, test);
        validationItemRef.getPropertyMap().put(NUMBER, "0");
        validationItemRef.getPropertyMap().put(ID, "0");
        validationItemRef.getPropertyMap().put(Q_NAME, propertyMap.get(Q_NAME));
        validationItemRef.getPropertyMap().put(CONTEXT_REF, propertyMap.get(CONTEXT_REF));
        validationItemRef.getPropertyMap().put(TYPE, CALCULATION_INCONSISTENCY);
        validationItemRef.getPropertyMap().put(VARIABLE, propertyMap.get(VARIABLE));
        validationItemRef.getPropertyMap().put(LABEL, propertyMap.get(LABEL));
        validationItemRef.getPropertyMap().put(UNIT_REF, propertyMap.get(UNIT_REF));
        validationItemRef.getPropertyMap().put(COMPUTED_SUM, calcVal.getComputed());
        validationItemRef.getPropertyMap().put(REPORTED_SUM, calcVal.getReported());
        validationLogEntry.getValidationItemRefList().add(validationItemRef);
        validationLogEntry.setCode(CALCULATION_INCONSISTENCY);

        for (ValidationItemRef itemRef : calcVal.getValidationItemRefList()) {
            Map<String, String> propertyMapPart = itemRef.getPropertyMap();
            ValidationItemRef validationItemRefPart = new ValidationItemRef();
            validationItemRefPart.setContextRef(itemRef.getContextRef());
            validationItemRefPart.getPropertyMap().put(NUMBER, propertyMapPart.get(NUMBER));
            validationItemRefPart.getPropertyMap().put(Q_NAME, propertyMapPart.get(Q_NAME));
            validationItemRefPart.getPropertyMap().put(CONTEXT_REF, propertyMapPart.get(CONTEXT_REF));
            validationItemRefPart.getPropertyMap().put(TYPE, CALCULATION_INCONSISTENCY);
            validationItemRefPart.getPropertyMap().put(VARIABLE, propertyMapPart.get(VARIABLE));
            validationLogEntry.getValidationItemRefList().add(validationItemRefPart);
        }
        validationLogEntryList.add(validationLogEntry);
    }

    /**
     * Expects the reader on a ref start tag. Without an href attribute it returns an empty ref at
     * once and leaves the reader there. Otherwise it reads properties at any depth until the ref
     * end tag: context fields go into a context attached at the end, and any other name goes into
     * propertyMap. A property with no name stops early and returns what was read so far; the end
     * of the stream returns null.
     */
    private static ValidationItemRef parseCalculationRef(XMLStreamReader reader, CalcVal calcVal) throws XMLStreamException {
        ValidationItemRef validationItemRef = new ValidationItemRef();
        if (reader == null || calcVal == null) {
            return validationItemRef;
        }

        //Если нет ссылки, то дальше не используем ничего
        Boolean isHrefExist = false;
        int n = reader.getAttributeCount();
        for (int i = 0; i < n; i++) {
            QName attributeName = reader.getAttributeName(i);
            if (StringUtils.equalsIgnoreCase(HREF, attributeName.toString())) {
                isHrefExist = true;
                break;
            }
        }

        if (!isHrefExist) {
            return validationItemRef;
        }
        ValidationItemRefContext currentContextRef = new ValidationItemRefContext();
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLEvent.START_ELEMENT:
                    String currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(PROPERTY, currentStartElement)) {
                        String name = null;
                        String value = null;
                        int n1 = reader.getAttributeCount();
                        for (int i = 0; i < n1; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.equalsIgnoreCase(NAME, attributeName.toString())) {
                                name = reader.getAttributeValue(i);
                            }
                            if (StringUtils.equalsIgnoreCase(VALUE, attributeName.toString())) {
                                value = reader.getAttributeValue(i);
                            }
                        }

                        if (StringUtils.isBlank(name)) {
                            return validationItemRef;
                        }

                        switch (name) {
                            case CONTEXT_REF:
                                currentContextRef.setName(value);
                                break;
                            case ENTITY:
                                currentContextRef.setEntity(value);
                                break;
                            case SCHEME:
                                currentContextRef.setScheme(value);
                                break;
                            case INSTANT:
                                currentContextRef.setInstant(value);
                                break;
                            case START_DATE:
                                currentContextRef.setStartDate(value);
                                break;
                            case END_DATE:
                                currentContextRef.setEndDate(value);
                                break;
                            case DIMENSIONS:
                                currentContextRef.setDimensions(processDimensionsContextProperty(reader));
                                break;
                            default:
                                validationItemRef.getPropertyMap().put(name, value);
                                break;
                        }

                    }
                    break;

                case XMLEvent.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(REF, currentEndElement)) {
                        validationItemRef.setContextRef(currentContextRef);
                        return validationItemRef;
                    }
                    break;

            }
        }
        return null;
    }


    /**
     * Collects one calculation check while its entry is read: the message's link role and sums,
     * the total ref in validationItemRef, and the item refs in order. equals, hashCode and
     * toString cover all six fields.
     */
    private static class CalcVal {
        private String linkrole;
        private String computed;
        private String reported;
        private String expression; //Левая часть формулы (левое выражение).
        private ValidationItemRef validationItemRef; //Правая часть формулы (правое выражение). Строится попутно.
        private List<ValidationItemRef> validationItemRefList = new ArrayList<>();

        public CalcVal() {
    }

        public String getLinkrole() {
            return this.linkrole;
    }

        public String getComputed() {
            return this.computed;
    }

        public String getReported() {
            return this.reported;
    }

        public String getExpression() {
            return this.expression;
    }

        public ValidationItemRef getValidationItemRef() {
            return this.validationItemRef;
    }

        public List<ValidationItemRef> getValidationItemRefList() {
            return this.validationItemRefList;
    }

        public void setLinkrole(final String linkrole) {
            this.linkrole = linkrole;
    }

        public void setComputed(final String computed) {
            this.computed = computed;
    }

        public void setReported(final String reported) {
            this.reported = reported;
    }

        public void setExpression(final String expression) {
            this.expression = expression;
    }

        public void setValidationItemRef(final ValidationItemRef validationItemRef) {
            this.validationItemRef = validationItemRef;
    }

        public void setValidationItemRefList(final List<ValidationItemRef> validationItemRefList) {
            this.validationItemRefList = validationItemRefList;
    }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof CalcVal)) return false;
            final CalcVal other = (CalcVal) o;
            if (!other.canEqual(this)) return false;
            final Object this$linkrole = this.getLinkrole();
            final Object other$linkrole = other.getLinkrole();
            if (this$linkrole == null ? other$linkrole != null : !this$linkrole.equals(other$linkrole)) return false;
            final Object this$computed = this.getComputed();
            final Object other$computed = other.getComputed();
            if (this$computed == null ? other$computed != null : !this$computed.equals(other$computed)) return false;
            final Object this$reported = this.getReported();
            final Object other$reported = other.getReported();
            if (this$reported == null ? other$reported != null : !this$reported.equals(other$reported)) return false;
            final Object this$expression = this.getExpression();
            final Object other$expression = other.getExpression();
            if (this$expression == null ? other$expression != null : !this$expression.equals(other$expression))
                return false;
            final Object this$validationItemRef = this.getValidationItemRef();
            final Object other$validationItemRef = other.getValidationItemRef();
            if (this$validationItemRef == null ? other$validationItemRef != null : !this$validationItemRef.equals(other$validationItemRef))
                return false;
            final Object this$validationItemRefList = this.getValidationItemRefList();
            final Object other$validationItemRefList = other.getValidationItemRefList();
            if (this$validationItemRefList == null ? other$validationItemRefList != null : !this$validationItemRefList.equals(other$validationItemRefList))
                return false;
            return true;
    }

        protected boolean canEqual(final Object other) {
            return other instanceof CalcVal;
    }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $linkrole = this.getLinkrole();
            result = result * PRIME + ($linkrole == null ? 43 : $linkrole.hashCode());
            final Object $computed = this.getComputed();
            result = result * PRIME + ($computed == null ? 43 : $computed.hashCode());
            final Object $reported = this.getReported();
            result = result * PRIME + ($reported == null ? 43 : $reported.hashCode());
            final Object $expression = this.getExpression();
            result = result * PRIME + ($expression == null ? 43 : $expression.hashCode());
            final Object $validationItemRef = this.getValidationItemRef();
            result = result * PRIME + ($validationItemRef == null ? 43 : $validationItemRef.hashCode());
            final Object $validationItemRefList = this.getValidationItemRefList();
            result = result * PRIME + ($validationItemRefList == null ? 43 : $validationItemRefList.hashCode());
            return result;
    }

        @Override
        public String toString() {
            return "ArelleOutputParser.CalcVal(linkrole=" + this.getLinkrole() + ", computed=" + this.getComputed() + ", reported=" + this.getReported() + ", expression=" + this.getExpression() + ", validationItemRef=" + this.getValidationItemRef() + ", validationItemRefList=" + this.getValidationItemRefList() + ")";
        }
    }

    /**
     * Turns each log entry into one ValidationEvent and numbers the kept entries from 1. The first
     * ref with an id supplies the id, formula text and href. Refs with a QName then describe the
     * concepts: the first fills the event itself, and the rest are added as item descriptions.
     */
    private static List<ValidationEvent> buildValidationEventList(Map<String, XbrlFormula> xbrlFormulaMap,
                                                                  Map<String, String> xbrlConceptMap,
                                                                  List<ValidationLogEntry> validationLogEntryList) {
        int logEntryNumber = 1;
        List<ValidationEvent> validationEventList = new ArrayList<>();
        for (ValidationLogEntry logEntry : validationLogEntryList) {
            String level = logEntry.getLevel();
            ArgUnsatisfied argUnsatisfied = logEntry.getArgUnsatisfied();
            if (!isDisplayedValidationEntries(logEntry)) {
                continue;
            }
            XbrlFormula currentXbrlFormula = null;
            // An entry with an ArgUnsatisfied is kept only if its label names a formula in the
            // report. Example: label f1 with no formula named f1 drops the entry, and it uses up
            // no number.
            if (argUnsatisfied != null) {
                currentXbrlFormula = xbrlFormulaMap.get(argUnsatisfied.getLabel());
                if (currentXbrlFormula == null) {
                    continue;
                }
            }

            ValidationEvent validationEvent = new ValidationEvent();
            validationEvent.setNumber(logEntryNumber++);

            //заполняем формулу и внутренние номера формул
            for (ValidationItemRef validationItemRef : logEntry.getValidationItemRefList()) {
                Map<String, String> propertyMap = validationItemRef.getPropertyMap();
                String id = propertyMap.get(ID);
                if (id == null) {
                    continue;
                } else {
                    validationEvent.setId(id);
                }
                validationEvent.setFormula(propertyMap.get(TEST));

                String href = validationItemRef.getHref();
                //Из href получаем часть до последнего символа '/'
                if (StringUtils.isNotBlank(href)) {
                    validationEvent.setHref(href);
                    // Example: href a/b/form.xml#e1 gives roleSystemId a/b; an href without any
                    // "/" sets only href.
                    int lastSlashIndex = href.lastIndexOf('/');
                    if (lastSlashIndex > -1) {
                        String roleSystemId = href.substring(0, lastSlashIndex);
                        validationEvent.setRoleSystemId(roleSystemId);
                    }
                }
                // Only the first ref carrying an id is used; such a ref ends the search even when
                // it has no href.
                break;
            }

            Boolean isFirstFill = false;
            for (ValidationItemRef validationItemRef : logEntry.getValidationItemRefList()) {
                ValidationEvent currentValidationEvent = new ValidationEvent();
                Map<String, String> propertyMap = validationItemRef.getPropertyMap();

                if (!propertyMap.containsKey(Q_NAME)) {
                    continue;
                }

                String qName = propertyMap.get(Q_NAME);
                String conceptLabel = xbrlConceptMap.get(qName);

                if (!isFirstFill) {
                    // Existence assertions get empty period strings instead of their context's
                    // dates.
                    if (argUnsatisfied != null && StringUtils.contains(argUnsatisfied.getLabel(), "existenceAssertion")) {
                        validationEvent.setPeriodStart("");
                        validationEvent.setPeriodStop("");
                    } else {
                        setPeriodForValidationEvent(validationEvent, validationItemRef);
                    }
                    validationEvent.setIndex(StringUtils.isBlank(conceptLabel) ? qName : conceptLabel);
                    validationEvent.setSection(getSectionForConceptRef(validationItemRef));
                    validationEvent.setValidationItemRefContext(validationItemRef.getContextRef());
                    validationEvent.setConceptQName(qName);
                    // For a calculation, the message names the label, period, context name, the
                    // reported sum and the computed sum, each with the unit. When the period has
                    // no stop date, only the start is printed.
                    if (StringUtils.equals(propertyMap.get(TYPE), CALCULATION_INCONSISTENCY)) {
                        validationEvent.setVariable(propertyMap.get(VARIABLE));
                        validationEvent.setMessage("Показатель " + propertyMap.get(LABEL) + " за период "
                                + validationEvent.getPeriodStart() + (StringUtils.isBlank(validationEvent.getPeriodStop()) ? " " : " - " + validationEvent.getPeriodStop())
                                + " с контекстом " + validationItemRef.getContextRef().getName()
                                + " равен " + propertyMap.get(REPORTED_SUM) + " " + propertyMap.get(UNIT_REF)
                                + ". Ожидаемое значение " + propertyMap.get(COMPUTED_SUM) + " " + propertyMap.get(UNIT_REF));
                    } else {
                        // getVariableByBinding removes the binding it returns, so two refs with
                        // the same QName get successive variables instead of the same one.
                        validationEvent.setVariable(getVariableByBinding(qName, logEntry));
                    }

                    isFirstFill = true;
                    continue;
                }

                if (argUnsatisfied != null && StringUtils.contains(argUnsatisfied.getLabel(), "existenceAssertion")) {
                    currentValidationEvent.setPeriodStart("");
                    currentValidationEvent.setPeriodStop("");
                } else {
                    setPeriodForValidationEvent(currentValidationEvent, validationItemRef);
                }
                currentValidationEvent.setIndex(StringUtils.isBlank(conceptLabel) ? qName : conceptLabel);
                currentValidationEvent.setSection(getSectionForConceptRef(validationItemRef));
                currentValidationEvent.setValidationItemRefContext(validationItemRef.getContextRef());
                currentValidationEvent.setConceptQName(qName);
                if (StringUtils.equals(propertyMap.get(TYPE), CALCULATION_INCONSISTENCY)) {
                    currentValidationEvent.setVariable(propertyMap.get(VARIABLE));
                } else {
                    currentValidationEvent.setVariable(getVariableByBinding(qName, logEntry));
                }
                validationEvent.getItemDescriptionList().add(currentValidationEvent);
            }
            // a calculation inconsistency keeps the message built above
            validationEvent.getArgs().put("args_message_error",
                    logEntry.getMessageAttributeMap().getOrDefault("args_message_error", validationEvent.getMessage()));

            // Entries without a matching formula, which includes calculation entries and entries
            // whose message row failed to parse, become valueAssertion warnings. Otherwise the
            // entry's own message wins over the formula label, and severity and type come from the
            // formula.
            if (currentXbrlFormula == null) {
                validationEvent.setType("valueAssertion");
                validationEvent.setSeverity(WARNING);
            } else {
                //Заполняем сообщение ошибки и ее уровень
                if (StringUtils.isNotBlank(logEntry.getMessage())) {
                    validationEvent.setMessage(logEntry.getMessage());
                } else {
                    validationEvent.setMessage(currentXbrlFormula.getLabel());
                }
                validationEvent.setSeverity(currentXbrlFormula.getSeverity());
                validationEvent.setType(currentXbrlFormula.getType());
            }

            validationEventList.add(validationEvent);
        }
        return validationEventList;
    }


    /**
     * Every entry passes this filter.
     */
    private static boolean isDisplayedValidationEntries(ValidationLogEntry logEntry) {
        return true;
    }

    /**
     * Prefers the label kept from the dimensions property's value. Otherwise each dimension with a
     * non-blank dimension is listed as "dimension - member", joined by newlines. With no ref or no
     * context the result is an empty string.
     */
    private static String getSectionForConceptRef(ValidationItemRef validationItemRef) {
        if (validationItemRef == null) {
            return "";
        }
        ValidationItemRefContext contextRef = validationItemRef.getContextRef();
        if (contextRef == null) {
            return "";
        }

        if (contextRef.getDimensionsLabel() != null) {
            return contextRef.getDimensionsLabel();
        }

        return contextRef.getDimensions().stream()
                .filter(d -> StringUtils.isNotBlank(d.getDimension()))
                .map(d -> d.getDimension() + " - " + d.getMember())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Expects the reader just past the start tag of a dimensions property, and reads up to and
     * including its end tag. Trace for one child d1: its start raises the level to 1 and records
     * Dimension(d1, value); its end lowers the level to 0; the parent's end lowers it to -1, which
     * stops the loop. Children without a name are counted but not added.
     */
    private static List<Dimension> processDimensionsContextProperty(XMLStreamReader reader) throws XMLStreamException {
        List<Dimension> dimensions = new ArrayList<>();
        if (reader == null || !reader.hasNext()) {
            return dimensions;
        }
        Integer dimensionsLevel = 0;
        while (reader.hasNext() && dimensionsLevel >= 0) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLEvent.START_ELEMENT:
                    String currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(PROPERTY, currentStartElement)) {
                        dimensionsLevel++;
                        String name = null;
                        String value = null;
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.equalsIgnoreCase(NAME, attributeName.toString())) {
                                name = reader.getAttributeValue(i);
                            }
                            if (StringUtils.equalsIgnoreCase(VALUE, attributeName.toString())) {
                                value = reader.getAttributeValue(i);
                            }
                        }
                        if (StringUtils.isNotBlank(name)) {
                            dimensions.add(new Dimension(name, value));
                        }
                    }
                    break;
                case XMLEvent.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(PROPERTY, currentEndElement)) {
                        dimensionsLevel--;
                    }
                    break;

            }
        }
        return dimensions;
    }

    /**
     * An instant wins: it becomes the start and the stop is left untouched. Otherwise the start
     * and end dates are copied, even when null.
     */
    private static void setPeriodForValidationEvent(ValidationEvent validationEvent,
                                                    ValidationItemRef validationItemRef) {
        if (validationItemRef == null) {
            return;
        }
        ValidationItemRefContext contextRef = validationItemRef.getContextRef();
        if (contextRef == null) {
            return;
        }
        String instant = contextRef.getInstant();
        if (StringUtils.isNotBlank(instant)) {
            validationEvent.setPeriodStart(instant);
            return;
        }
        validationEvent.setPeriodStart(contextRef.getStartDate());
        validationEvent.setPeriodStop(contextRef.getEndDate());
    }


    /**
     * Returns a variable bound to qName and removes it from the ArgUnsatisfied map. Repeated calls
     * for the same QName therefore return different variables, then null once none are left. Also
     * returns null when the entry has no ArgUnsatisfied.
     */
    private static String getVariableByBinding(String qName, ValidationLogEntry logEntry) {
        if (logEntry == null) {
            return null;
        }
        ArgUnsatisfied argUnsatisfied = logEntry.getArgUnsatisfied();
        if (argUnsatisfied == null) {
            return null;
        }

        for (Map.Entry<String, String> factVarBinding : argUnsatisfied.getBindingVarMap().entrySet()) {
            if (StringUtils.equals(factVarBinding.getValue(), qName)) {
                String key = factVarBinding.getKey();
                //удаляем из мапы, чтобы в последствии не использоваться
                argUnsatisfied.getBindingVarMap().remove(key);
                return key;
            }
        }
        return null;
    }

    private static ArgUnsatisfied getArgUnsatisfied(Map<String, String> args) {
        ArgUnsatisfied argUnsatisfied = new ArgUnsatisfied();
        // Null or empty args give an ArgUnsatisfied with no label and no bindings.
        if (CollectionUtils.isEmpty(args)) {
            return argUnsatisfied;
        }
        argUnsatisfied.setLabel(args.get(LABEL));
        String factVarBindingsStr = args.get(FACT_VAR_BINDINGS);
        if (StringUtils.isBlank(factVarBindingsStr)) {
            return argUnsatisfied;
        }

        // Example: ", $a: ns:Rev 100,\n $b: fallback [0]" loses its leading ", " and its newline.
        // It then splits on commas into "$a: ns:Rev 100" and " $b: fallback [0]". The result is $a
        // mapped to ns:Rev, cut at the first space, and $b mapped to the whole fallback text.
        factVarBindingsStr = StringUtils.remove(
                StringUtils.removeStart(factVarBindingsStr, ", "),
                "\n");

        String[] varBindingValues = StringUtils.splitByWholeSeparator(factVarBindingsStr, ",");
        for (String varBindingValue : varBindingValues) {
            // Split at the first colon only, so a value with a prefix keeps its own colon; a piece
            // with no colon is traced and skipped.
            String[] currentVarBinding = StringUtils.splitByWholeSeparator(varBindingValue, ":", 2);
            if (currentVarBinding.length != 2) {
                log.trace("Не удалось составить пару ключ-значения для factVarBinding. Входящее значение: {}",
                        varBindingValue);
                continue;
            }
            String trimmedVarBuildingValue = StringUtils.trim(currentVarBinding[1]);
            if (StringUtils.equalsIgnoreCase(trimmedVarBuildingValue, FALL_BACK)) {
                argUnsatisfied.getBindingVarMap().put(StringUtils.trim(currentVarBinding[0]), FALL_BACK);
            } else {
                argUnsatisfied.getBindingVarMap().put(StringUtils.trim(currentVarBinding[0]),
                        StringUtils.trim(
                                StringUtils.substringBefore(trimmedVarBuildingValue, " ")
                        ));
            }
        }
        return argUnsatisfied;
    }

    /**
     * Sets the flag for every parse running in the JVM, including one that is already under way.
     */
    public static void setIsLastActionCancelled(Boolean isLastActionCancelled) {
        ArelleOutputParser.isLastActionCancelled = isLastActionCancelled;
    }

    public static boolean getIsLastActionCancelled() {
        return isLastActionCancelled;
    }
}
