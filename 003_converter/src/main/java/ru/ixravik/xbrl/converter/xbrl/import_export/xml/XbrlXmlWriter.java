/*
 * Serializes an XBRL instance document as UTF-8 XML to the given output stream, using a StAX
 * writer whose calls all pass through a dynamic proxy built on StaxPrettyPrintHandler. Callers
 * drive it in order: prepare writes the prologue, the open xbrli:xbrl root with its namespace
 * declarations and the schemaRef; the writeXbrl* methods then append contexts, units, facts and
 * footnotes; clearWriter closes the root and the writer. writeXbrlFootnote writes into whatever
 * element is open, so its calls belong between writeFootnoteStartTag and writeFootnoteEndTag,
 * which share per-link lists of fact locators and footnote texts already written. Segment and
 * scenario markup bypass the StAX writer and go straight to the output stream as raw text. Stream
 * errors are logged and rethrown as XbrlExportException.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.config.ConfigProperties.Namespace;
import ru.ixravik.xbrl.converter.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.utils.StaxPrettyPrintHandler;
import ru.ixravik.xbrl.converter.xbrl.import_export.XbrlWriter;

/**
 * Класс выгрузки в XML
 */
public class XbrlXmlWriter implements XbrlWriter {
    private static final Logger log = LoggerFactory.getLogger(XbrlXmlWriter.class);

    /** Пространство имен xbrli */
    private final Namespace nsXbrli;

    /** Пространство имен link */
    private final Namespace nsLink;

    /** Пространство имен xlink */
    private final Namespace nsXlink;

    /** Принятые пространства имен указанной таксономии */
    private final List<Namespace> namespaces;

    /** Выходной поток */
    private final OutputStream outputStream;

    /** Выходной поток данных */
    private final XMLStreamWriter xmlOut;

    /** Путь к XSD файлу для тега <schemaRef/> */
    private final String pathToXsd;

    /** Обработанные факты Footnotes */
    private List<String> processedFootnoteFactList = new ArrayList<>();

    /** Обработанные Footnotes */
    private List<String> processedFootnoteValueList = new ArrayList<>();

    /** Метки записанных Footnotes по их содержимому */
    private Map<String, String> footnoteValueIdMap = new HashMap<>();

    /**
     * Opens a buffered UTF-8 writer over the stream and resolves the xbrli, link and xlink
     * namespaces from the given list. If any of those prefixes is absent,
     * NamespaceNotFoundException is thrown. Nothing is written until prepare is called.
     */
    public XbrlXmlWriter(OutputStream outputStream,
                         List<Namespace> namespaces,
                         String pathToXsd) throws XMLStreamException, NamespaceNotFoundException, UnsupportedEncodingException {
        this.outputStream = outputStream;
        this.namespaces = namespaces;
        this.pathToXsd = pathToXsd;

        // Форматированный вывод
        XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
        final StaxPrettyPrintHandler handler = new StaxPrettyPrintHandler(xmlStreamWriter);
        // Every call on xmlOut is dispatched to the handler, which holds the underlying StAX
        // writer; all output in this class goes through this proxy except raw segment and scenario
        // text.
        xmlOut = (XMLStreamWriter)Proxy
                .newProxyInstance(
                        XMLStreamWriter.class.getClassLoader(),
                        new Class[]{XMLStreamWriter.class},
                        handler);

        // Получение пространств имен
        nsXbrli = findNamespaceByPrefix("xbrli");
        nsLink = findNamespaceByPrefix("link");
        nsXlink = findNamespaceByPrefix("xlink");
    }

    /**
     * Must run before any other write: it leaves the root element open, and the final
     * writeEndElement in clearWriter is what closes it.
     */
    @Override
    public void prepare(Supplier<String> currentVersion) throws XbrlExportException {
        // Пространства имен инициализируются только 1 раз
        HashSet<String> processedPrefixes = new HashSet<>();

        // Запись настроечных данных в файл
        try {
            // Binds the xbrli URI to the default prefix in the writer's namespace context; this
            // call does not itself write an xmlns attribute.
            xmlOut.setDefaultNamespace(nsXbrli.getUri());
            xmlOut.writeStartDocument("UTF-8", "1.0");

            // После <xml>
            xmlOut.writeCharacters(System.getProperty("line.separator"));
            // The version supplier is called once, and its text is placed inside the comment with
            // a space on each side.
            xmlOut.writeComment(" Instance generator - Anketa-redaktor XBRL ver " + currentVersion.get() + " ");

            // Запись корня [<xbrl/>]
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "xbrl", nsXbrli.getUri());

            // Добавляем пространства имен
            for (Namespace ns : namespaces) {
                String prefix = ns.getPrefix();
                // Only the first namespace seen for a prefix is declared; e.g. two entries with
                // prefix p give one xmlns:p carrying the first entry's URI, and the second entry
                // is skipped.
                if (!processedPrefixes.contains(prefix)) {
                    xmlOut.writeNamespace(prefix, ns.getUri());
                    processedPrefixes.add(prefix);
                }
            }

            // Запись <schemaRef/>
            writeSchemaRef();
        } catch (XMLStreamException e) {
            // The stack trace goes only to the log; the thrown XbrlExportException carries no
            // cause or message, and every public write method follows the same pattern.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlContext(XbrlContext xbrlContext) throws XbrlExportException {
        // Запись корня [<context/>]
        try {
            // IOException here can only come from the raw segment and scenario writes.
            writeContext(xbrlContext);
        } catch (XMLStreamException | IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlUnit(XbrlUnit xbrlUnit) throws XbrlExportException {
        // Запись корня [<unit/>]
        try {
            writeUnit(xbrlUnit);
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlValue(XbrlValue xbrlValue) throws XbrlExportException {
        try {
            writeValue(xbrlValue);
        } catch (XMLStreamException | NamespaceNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlFootnote(XbrlFootnote xbrlFootnote) throws XbrlExportException {
        try {
            writeFootnote(xbrlFootnote);
        } catch (XMLStreamException | NamespaceNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void clearWriter() throws XbrlExportException {
        try {
            // Ends the innermost open element, so it closes the xbrl root only when every earlier
            // start tag has already been ended.
            xmlOut.writeEndElement();
            xmlOut.writeEndDocument();
            xmlOut.flush();
            xmlOut.close();
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Запись схемы [<schemaRef/>]
     * @throws XMLStreamException ошибка потока
     */
    private void writeSchemaRef() throws XMLStreamException {
        // writeEmptyElement produces a self-closing element, and the two attribute calls that
        // follow attach to it because nothing else has been written since.
        xmlOut.writeEmptyElement(nsLink.getPrefix(), "schemaRef", nsLink.getUri());
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "simple");
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "href", pathToXsd);
    }

    /**
     * Запись раздела [<entity/>]
     * @throws XMLStreamException ошибка потока
     */
    private void writeContextEnity(XbrlContext context) throws XMLStreamException, IOException {
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "entity", nsXbrli.getUri());

        // [<identifier/>]
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "identifier", nsXbrli.getUri());
        // scheme is written unqualified, in no namespace, while identifier's text is escaped by
        // the writer.
        xmlOut.writeAttribute("scheme", context.getScheme());
        xmlOut.writeCharacters(context.getIdentifier());
        xmlOut.writeEndElement();

        // [<segment/>]
        writeContextSegment(context);

        xmlOut.writeEndElement();
    }

    /**
     * Запись раздела [<period/>]
     * @throws XMLStreamException ошибка потока
     */
    private void writeContextPeriod(XbrlContext context) throws XMLStreamException {
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "period", nsXbrli.getUri());
        // The period is one date for an instant or two dates separated by a comma for a duration:
        // "d1, d2" splits into "d1" and " d2", which are trimmed into startDate and endDate, while
        // "d1" alone becomes an instant. Parts after a second comma are ignored, and an empty
        // string yields an empty instant.
        String[] periodDates = context.getPeriod().split(",");

        // Проверка на "по состоянию"/"за период"
        if (periodDates.length == 1) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "instant", nsXbrli.getUri());
            // The instant branch writes the text untrimmed, unlike the duration branch.
            xmlOut.writeCharacters(periodDates[0]);
            xmlOut.writeEndElement();
        } else {
            // StartDate
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "startDate", nsXbrli.getUri());
            xmlOut.writeCharacters(StringUtils.trim(periodDates[0]));
            xmlOut.writeEndElement();

            // EndDate
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "endDate", nsXbrli.getUri());
            xmlOut.writeCharacters(StringUtils.trim(periodDates[1]));
            xmlOut.writeEndElement();
        }

        xmlOut.writeEndElement();
    }

    /**
     * Запись раздела [<scenario/>]
     * @throws XMLStreamException ошибка потока
     */
    private void writeContextScenario(XbrlContext context) throws XMLStreamException, IOException {
        // Null, empty or whitespace-only scenarios produce no element. Otherwise the content is
        // treated as ready-made XML and copied byte for byte without escaping, so it has to be
        // well-formed markup already.
        if (StringUtils.isNotBlank(context.getScenario())
                && !StringUtils.isWhitespace(context.getScenario())) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "scenario", nsXbrli.getUri());
            // Writing empty characters makes the StAX writer finish the pending start tag with
            // '>', and the flush pushes the buffered text to the stream, so the raw bytes land
            // inside the element and not before it.
            xmlOut.writeCharacters("");
            xmlOut.flush();
            // A separate writer over the same stream, flushed right away so its bytes come before
            // anything xmlOut writes next.
            OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
            osw.write(context.getScenario());
            osw.flush();
            xmlOut.writeEndElement();
        }
    }

    /**
     * Запись раздела [<segment/>]
     * @throws XMLStreamException ошибка потока
     */
    private void writeContextSegment(XbrlContext context) throws XMLStreamException, IOException {
        // Uses the same raw-output technique as the scenario: the segment value is copied verbatim
        // into segment, which sits inside entity, and is skipped when null or blank.
        if (StringUtils.isNotBlank(context.getSegment())
                && !StringUtils.isWhitespace(context.getSegment())) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "segment", nsXbrli.getUri());
            xmlOut.writeCharacters("");
            xmlOut.flush();
            OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
            osw.write(context.getSegment());
            osw.flush();
            xmlOut.writeEndElement();
        }
    }

    /**
     * Запись контекста [<context/>]
     * @param context контекст
     * @throws XMLStreamException ошибка потока
     * @throws IOException ошибка обработки сегментов
     */
    private void writeContext(XbrlContext context) throws XMLStreamException, IOException {
        // [<context/>]
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "context",  nsXbrli.getUri());
        // This id is what facts point to through contextRef in writeValue.
        xmlOut.writeAttribute("id", context.getXbrlContextId().getContextId());

        // Секции контекста
        writeContextEnity(context);
        // Entity, period and scenario are written in the order the XBRL context content model
        // requires.
        writeContextPeriod(context);
        writeContextScenario(context);

        // [</context>]
        xmlOut.writeEndElement();
    }

    /**
     * Запись измерения [<unit/>]
     * @param unit измерение
     * @throws XMLStreamException ошибка потока
     */
    private void writeUnit(XbrlUnit unit) throws XMLStreamException {
        // [<unit/>]
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "unit",  nsXbrli.getUri());
        // Facts refer to this id through unitRef.
        xmlOut.writeAttribute("id", unit.getXbrlUnitId().getUnitId());

        // <measure/>
        String[] contents = unit.getContent().split("\\s*/\\s*");
        // Content is split on a slash with any surrounding spaces: "a / b" gives ["a", "b"] and
        // becomes a divide with a as numerator and b as denominator. Without a slash the length is
        // 1 and a single measure is written. Trailing empty parts are dropped by split, so "a/"
        // also has length 1, and parts after a second slash are ignored.
        if (contents.length == 1) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "measure", nsXbrli.getUri());
            // Writes the whole original string, which differs from contents[0] only in cases like
            // "a/" above.
            xmlOut.writeCharacters(unit.getContent());
            xmlOut.writeEndElement();
        } else {
            // <divide/>
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "divide", nsXbrli.getUri());

            // <unitNumerator/>
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "unitNumerator", nsXbrli.getUri());
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "measure", nsXbrli.getUri());
            xmlOut.writeCharacters(contents[0]);
            xmlOut.writeEndElement();
            xmlOut.writeEndElement();

            // <unitDenominator/>
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "unitDenominator", nsXbrli.getUri());
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "measure", nsXbrli.getUri());
            xmlOut.writeCharacters(contents[1]);
            xmlOut.writeEndElement();
            xmlOut.writeEndElement();

            // </divide>
            xmlOut.writeEndElement();
        }

        // [</unit>]
        xmlOut.writeEndElement();
    }

    /**
     * Запись значения [<value/>]
     * @param xbrlValue значение
     * @throws XMLStreamException ошибка потока
     */
    private void writeValue(XbrlValue xbrlValue) throws NamespaceNotFoundException, XMLStreamException {
        // Определение пр-на имен
        Namespace elementNamespace = findNamespaceByUri(xbrlValue.getElementUri());

        // [<value/>]
        xmlOut.writeStartElement(elementNamespace.getPrefix(), xbrlValue.getElementName(), elementNamespace.getUri());
        // The element is qualified by the taxonomy namespace whose URI matches the fact's element
        // URI, and an unknown URI has already thrown before any output. contextRef has to match an
        // id written by writeContext.
        xmlOut.writeAttribute("contextRef", xbrlValue.getXbrlValueId().getXbrlContextId());

        // decimals и precision не могут быть одновременно в значении, поэтому
        // явная ветка, и запись единственного из этих 2-х атрибутов
        if (xbrlValue.getDecimals() != null) {
            // When both decimals and precision are set, only decimals is written; when neither is
            // set, the fact gets neither attribute.
            xmlOut.writeAttribute("decimals", xbrlValue.getDecimals().toString());
        } else if (xbrlValue.getPrecision() != null) {
            xmlOut.writeAttribute("precision", xbrlValue.getPrecision().toString());
        }

        // unitRef and id are written only when non-null; an empty string still yields an empty
        // attribute.
        if (xbrlValue.getXbrlUnit() != null) {
            xmlOut.writeAttribute("unitRef", xbrlValue.getXbrlUnit());
        }

        if (xbrlValue.getId() != null) {
            xmlOut.writeAttribute("id", xbrlValue.getId());
        }

        // Само значение
        xmlOut.writeCharacters(xbrlValue.getValue());
        // The value text is escaped by the writer, unlike raw segment and scenario content.
        xmlOut.writeEndElement();
    }

    @Override
    public void writeFootnoteStartTag() throws XbrlExportException {
        try {
            // [<link:footnoteLink/>]
            xmlOut.writeStartElement(nsLink.getPrefix(), "footnoteLink", nsLink.getUri());
            // Opens an extended link with the standard link role, which stays open across
            // writeXbrlFootnote calls until writeFootnoteEndTag.
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "extended");
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "role", "http://www.xbrl.org/2003/role/link");
            // Resets duplicate tracking, so each footnoteLink gets its own loc and footnote
            // elements. footnoteValueIdMap is not cleared: labels from earlier links stay until
            // the same text is written again, which replaces them.
            processedFootnoteFactList.clear();
            processedFootnoteValueList.clear();
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeFootnoteEndTag() throws XbrlExportException {
        try {
            // Ends the innermost element, which is the footnoteLink only if no other start tag was
            // left open.
            xmlOut.writeEndElement(); // [</link:footnoteLink>]
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Запись сноски [<link:footnote/>]
     * @param xbrlFootnote примечание
     * @throws XMLStreamException ошибка потока
     */
    private void writeFootnote(XbrlFootnote xbrlFootnote) throws XMLStreamException, NamespaceNotFoundException {
        // Проверки
        if (xbrlFootnote == null) { return; }
        // Null footnotes, blank fact ids and blank content are skipped without output.
        String footnoteFactId = xbrlFootnote.getFootnoteFactId();
        if (StringUtils.isBlank(footnoteFactId)) { return; }
        String footnoteContent = xbrlFootnote.getContent();
        if (StringUtils.isBlank(footnoteContent)) { return; }

        // Запись локатора
        if (!processedFootnoteFactList.contains(footnoteFactId)) {
            // Writes one locator per fact id within the current link; its label is fact_ plus the
            // id, and its href targets the fact's id attribute in this document.
            xmlOut.writeStartElement(nsLink.getPrefix(), "loc", nsLink.getUri());
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "locator");
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "href", "#" + footnoteFactId);
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "label", "fact_" + footnoteFactId);
            xmlOut.writeEndElement();
            processedFootnoteFactList.add(footnoteFactId);
        }

        // и footnote в footnoteLink
        if (!processedFootnoteValueList.contains(footnoteContent)) {
            // Footnote resources are shared by text: the first footnote with a given content
            // writes the resource, and later ones with identical text only add arcs. Two facts
            // with the same note give two loc, one footnote and two footnoteArc elements.
            xmlOut.writeStartElement(nsLink.getPrefix(), "footnote", nsLink.getUri());
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "resource");
            // A random UUID keeps labels unique; the map stores the label so later arcs for the
            // same text reuse it.
            String footnoteId = UUID.randomUUID().toString();
            String footnoteLabel = "footnote-" + footnoteId;
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "label", footnoteLabel);
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "role", "http://www.xbrl.org/2003/role/footnote");
            // Writes xml:lang with an empty namespace URI argument, and the language is fixed to
            // ru for every footnote.
            xmlOut.writeAttribute("xml", "", "lang", "ru");
            xmlOut.writeCharacters(footnoteContent);
            xmlOut.writeEndElement();
            processedFootnoteValueList.add(footnoteContent);
            footnoteValueIdMap.put(footnoteContent, footnoteLabel);
        }

        // и связи в сноске
        xmlOut.writeStartElement(nsLink.getPrefix(), "footnoteArc", nsLink.getUri());
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "arc");
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "arcrole", "http://www.xbrl.org/2003/arcrole/fact-footnote");
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "from", "fact_" + footnoteFactId);
        // The map lookup finds the label stored when this text's footnote was written, earlier in
        // this call or in an earlier one for the same link.
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "to", footnoteValueIdMap.get(footnoteContent));
        // order is always written, as an empty string when the footnote number is null or blank.
        xmlOut.writeAttribute("order", StringUtils.isBlank(xbrlFootnote.getFootnoteNo()) ? "" : xbrlFootnote.getFootnoteNo());
        xmlOut.writeEndElement();
    }

    private Namespace findNamespaceByPrefix(String prefix) throws NamespaceNotFoundException {
        // Linear search where the first match wins, which matches prepare declaring only the first
        // URI for each prefix.
        Optional<Namespace> nn = namespaces.stream().filter(ns -> ns.getPrefix().equals(prefix)).findFirst();
        if (!nn.isPresent()) {
            throw new NamespaceNotFoundException();
        }
        return nn.get();
    }

    private Namespace findNamespaceByUri(String uri) throws NamespaceNotFoundException {
        // Lookup goes by URI, so a URI listed under several prefixes resolves to the first of
        // them.
        Optional<Namespace> nn = namespaces.stream().filter(ns -> ns.getUri().equals(uri)).findFirst();
        if (!nn.isPresent()) {
            throw new NamespaceNotFoundException();
        }
        return nn.get();
    }
}
