package ru.ixravik.xbrl.core.xbrl.import_export.xml;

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
import java.util.UUID;
import java.util.function.Supplier;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.utils.StaxPrettyPrintHandler;
import ru.ixravik.xbrl.core.xbrl.import_export.XbrlWriter;

/**
 * Класс для формирования xml файла с отчеткой XBRL
 * <p>
 * Для работы с XML используется {@link XMLStreamWriter}
 * Функция вывода элементов с отступами в {@link XMLStreamWriter} отсутствует. При этом требуется
 * вывод xml файла с пробельными символами, удобными для визуального чтения.
 * <p>
 * Для решения проблемы с оформлением выходного xml используется {@link StaxPrettyPrintHandler},
 * который оборачивается в {@link Proxy} для {@link XMLStreamWriter}
 *
 * @see StaxPrettyPrintHandler
 */
public class XbrlXmlWriter implements XbrlWriter {

    private static final Logger log = LoggerFactory.getLogger(XbrlXmlWriter.class);

    private final PpedProperties.Xbrl.Namespace nsXbrli;

    private final PpedProperties.Xbrl.Namespace nsLink;

    private final PpedProperties.Xbrl.Namespace nsXlink;

    private final List<PpedProperties.Xbrl.Namespace> namespaces;

    private final OutputStream outputStream;

    private final XMLStreamWriter xmlOut;

    private final String pathToXsd;

    private List<String> processedFootnoteFactList = new ArrayList<>();

    private List<String> processedFootnoteValueList = new ArrayList<>();

    private Map<String, String> footnoteValueIdMap = new HashMap<>();

    private volatile boolean finalized;

    /**
     * Конструктор с настройками
     *
     * @param outputStream поток для вывода
     * @param namespaces   список неймспейсов
     * @param pathToXsd    путь к xsd файлу (используется для ссылки в XBRL отчете на основную форму ЦП)
     * @throws XMLStreamException           исключение, возникающее при работе с {@link XMLStreamWriter}
     * @throws NamespaceNotFoundException   исключение, которое возникает, когда нужный неймспейс не найден
     * @throws UnsupportedEncodingException исключение, которое возникает, когда кодировка не поддерживается
      */
    public XbrlXmlWriter(OutputStream outputStream,
                         List<PpedProperties.Xbrl.Namespace> namespaces,
                         String pathToXsd) throws XMLStreamException, NamespaceNotFoundException, UnsupportedEncodingException {
        this.outputStream = outputStream;
        this.namespaces = namespaces;
        this.pathToXsd = pathToXsd;

        XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newFactory().
                createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
        // для данного экземпляра XMLStreamWriter задается обработчик StaxPrettyPrintHandler
        // для обеспечения вывода xml в читаемом с визуальной точки зрения форме (с пробельными символами)
        StaxPrettyPrintHandler handler = new StaxPrettyPrintHandler(xmlStreamWriter);
        // Every call on xmlOut goes through StaxPrettyPrintHandler, which inserts the indentation
        // whitespace. Raw writes to outputStream bypass that handler.
        this.xmlOut = (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
                new Class[]{XMLStreamWriter.class},
                handler);

        // All three prefixes must be present in the namespace list, otherwise construction fails
        // with NamespaceNotFoundException. The proxy is already created at this point, but nothing
        // has been written yet.
        this.nsXbrli = findNamespaceByPrefix("xbrli");
        this.nsLink = findNamespaceByPrefix("link");
        this.nsXlink = findNamespaceByPrefix("xlink");
    }

    /**
     * Подготовка выходного документа, запись описателя на основной xsd файл и неймспейсов
     *
     * @param currentVersion экземпляр {@link Supplier}, который содержит функцию, возвращающую текущую версию программы
     * @throws XbrlExportException исключение, которое возникает при работе с {@link XMLStreamWriter}
     */
    @Override
    public void prepare(Supplier<String> currentVersion) throws XbrlExportException {
        HashSet<String> processedPrefixes = new HashSet<>();
        try {
            // The default namespace is set before anything is written, so unprefixed elements
            // resolve to xbrli.
            xmlOut.setDefaultNamespace(nsXbrli.getUri());
            xmlOut.writeStartDocument("UTF-8", "1.0");

            // вставка разделителя для визуального разделения xml заголовка
            xmlOut.writeCharacters(System.getProperty("line.separator"));
            // The version supplier is called once, and its result is embedded in a comment placed
            // before the root element.
            xmlOut.writeComment(" Instance generator - PPED plugin for Delta (vendor.example) version " + currentVersion.get() + " ");

            xmlOut.writeStartElement(nsXbrli.getPrefix(), "xbrl", nsXbrli.getUri());

            // для экземпляра XMLStreamWriter вывод нужных неймспейсов, дополнительно
            // проверяется уникальность префиксов
            for (PpedProperties.Xbrl.Namespace ns : namespaces) {
                String prefix = ns.getPrefix();
                if (processedPrefixes.contains(prefix)) {
                    continue;
                }
                xmlOut.writeNamespace(prefix, ns.getUri());
                processedPrefixes.add(prefix);
            }

            // schemaRef must stay the first child of the root element, written right after the
            // namespace declarations.
            writeSchemaRef();
        } catch (XMLStreamException e) {
            // The cause is only logged and is not attached to the XbrlExportException that is
            // thrown, so callers see just the exception type.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlContext(XbrlContext xbrlContext) throws XbrlExportException {
        try {
            writeContext(xbrlContext);
        } catch (XMLStreamException | IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlUnit(XbrlUnit xbrlUnit) throws XbrlExportException {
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

    /**
     * Вывод завершающих тегов и выгрузка результатов работы
     *
     * @throws XbrlExportException исключение, которое возникает при работе с {@link XMLStreamWriter}
     */
    @Override
    public void finalize() throws XbrlExportException {
        if (finalized) {
            return;
        }
        finalized = true;
        try {
            // This closes the root xbrl element opened in prepare. Any footnoteLink or other
            // element still left open at this point would end up unbalanced.
            xmlOut.writeEndElement();
            xmlOut.writeEndDocument();
            xmlOut.flush();
            // Closing the XMLStreamWriter does not close the underlying output stream, so the
            // caller that supplied outputStream remains responsible for closing it.
            xmlOut.close();
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Запись описателя на основной файл с xsd схемой формы
     *
     * @throws XMLStreamException исключение, возникающее при работе с {@link XMLStreamWriter}
     */
    private void writeSchemaRef() throws XMLStreamException {
        xmlOut.writeEmptyElement(nsLink.getPrefix(), "schemaRef", nsLink.getUri());
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "simple");
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "href", pathToXsd);
    }

    /**
     * Запись XBRL элемента entity, включая идентификатор и сегмент
     *
     * @param context {@link XbrlContext} контекст с данными для записи
     * @throws XMLStreamException исключение, возникающее при работе с {@link XMLStreamWriter}
     * @throws IOException        исключение, возникающее при записи в выходной поток
      */
    private void writeContextEnity(XbrlContext context) throws XMLStreamException, IOException {
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "entity", nsXbrli.getUri());
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "identifier", nsXbrli.getUri());
        xmlOut.writeAttribute("scheme", context.getScheme());
        xmlOut.writeCharacters(context.getIdentifier());
        xmlOut.writeEndElement();
        writeContextSegment(context);
        xmlOut.writeEndElement();
    }

    /**
     * Запись XBRL элемента period, включая метку времени инстанс или начала-конца периода
     *
     * @param context {@link XbrlContext} контекст с данными для записи
     * @throws XMLStreamException исключение, возникающее при работе с {@link XMLStreamWriter}
      */
    private void writeContextPeriod(XbrlContext context) throws XMLStreamException {
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "period", nsXbrli.getUri());
        // The period is a comma-separated string. One part gives an instant, written untrimmed.
        // Two or more parts give startDate and endDate from the first two parts, each trimmed, and
        // any further parts are ignored. For example, "A, B" gives startDate "A" and endDate "B".
        // An empty period yields an empty instant.
        String[] periodDates = context.getPeriod().split(",");
        if (periodDates.length == 1) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "instant", nsXbrli.getUri());
            xmlOut.writeCharacters(periodDates[0]);
            xmlOut.writeEndElement();
        } else {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "startDate", nsXbrli.getUri());
            xmlOut.writeCharacters(StringUtils.trim(periodDates[0]));
            xmlOut.writeEndElement();
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "endDate", nsXbrli.getUri());
            xmlOut.writeCharacters(StringUtils.trim(periodDates[1]));
            xmlOut.writeEndElement();
        }
        xmlOut.writeEndElement();
    }

    /**
     * Запись XBRL элемента scenario, содержимое которого выводится
     * в выходной поток без экранирования
     *
     * @param context {@link XbrlContext} контекст с данными для записи
     * @throws XMLStreamException исключение, возникающее при работе с {@link XMLStreamWriter}
     * @throws IOException        исключение, возникающее при записи в выходной поток
      */
    private void writeContextScenario(XbrlContext context) throws XMLStreamException, IOException {
        // A null, empty or whitespace-only scenario writes no scenario element at all.
        if (StringUtils.isNotBlank(context.getScenario()) && !StringUtils.isWhitespace(context.getScenario())) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "scenario", nsXbrli.getUri());
            xmlOut.writeCharacters("");
            xmlOut.flush();
            // The scenario text is written straight to outputStream as raw markup, bypassing the
            // XML writer, so it is not escaped and must already be well-formed XML. The empty
            // writeCharacters call closes the pending start tag with ">", and the flush pushes
            // everything buffered so far to the underlying output. Without both steps the raw text
            // would land before or inside the start tag. The OutputStreamWriter is flushed but not
            // closed, because closing it would also close the shared outputStream.
            OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
            osw.write(context.getScenario());
            osw.flush();
            xmlOut.writeEndElement();
        }
    }

    /**
     * Запись XBRL элемента segment, содержимое которого выводится
     * в выходной поток без экранирования
     *
     * @param context {@link XbrlContext} контекст с данными для записи
     * @throws XMLStreamException исключение, возникающее при работе с {@link XMLStreamWriter}
     * @throws IOException        исключение, возникающее при записи в выходной поток
      */
    private void writeContextSegment(XbrlContext context) throws XMLStreamException, IOException {
        // A null, empty or whitespace-only segment writes no segment element at all.
        if (StringUtils.isNotBlank(context.getSegment()) && !StringUtils.isWhitespace(context.getSegment())) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "segment", nsXbrli.getUri());
            xmlOut.writeCharacters("");
            xmlOut.flush();
            // Same raw-write sequence as the scenario: the empty characters call closes the start
            // tag, and the flush empties buffered XML before the unescaped segment text is written
            // directly to outputStream. The writer is not closed, so that outputStream stays open.
            OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
            osw.write(context.getSegment());
            osw.flush();
            xmlOut.writeEndElement();
        }
    }

    /**
     * Запись контекста: сущность, период и сценарий
     *
     * @param context {@link XbrlContext} контекст с данными для записи
     * @throws XMLStreamException исключение, возникающее при работе с {@link XMLStreamWriter}
     * @throws IOException        исключение, возникающее при записи в выходной поток
      */
    private void writeContext(XbrlContext context) throws XMLStreamException, IOException {

        xmlOut.writeStartElement(nsXbrli.getPrefix(), "context", nsXbrli.getUri());
        xmlOut.writeAttribute("id", context.getXbrlContextId().getContextId());
        // The segment is written inside entity, after identifier. The child order is entity,
        // period, then scenario.
        writeContextEnity(context);
        writeContextPeriod(context);
        writeContextScenario(context);
        xmlOut.writeEndElement();
    }

    /**
     * Запись единицы измерения (простой или в виде дроби)
     *
     * @param unit {@link XbrlUnit} единица для записи
     * @throws XMLStreamException исключение, возникающее при работе с {@link XMLStreamWriter}
      */
    private void writeUnit(XbrlUnit unit) throws XMLStreamException {
        xmlOut.writeStartElement(nsXbrli.getPrefix(), "unit", nsXbrli.getUri());
        xmlOut.writeAttribute("id", unit.getXbrlUnitId().getUnitId());
        // The content is split on "/" together with any surrounding spaces. For example,
        // "iso4217:RUB / xbrli:shares" gives numerator "iso4217:RUB" and denominator
        // "xbrli:shares". Text without "/" is written whole, untrimmed, as a single measure. Parts
        // after the second are ignored.
        String[] contents = unit.getContent().split("\\s*/\\s*");
        if (contents.length == 1) {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "measure", nsXbrli.getUri());
            xmlOut.writeCharacters(unit.getContent());
            xmlOut.writeEndElement();
        } else {
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "divide", nsXbrli.getUri());
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "unitNumerator", nsXbrli.getUri());
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "measure", nsXbrli.getUri());
            xmlOut.writeCharacters(contents[0]);
            xmlOut.writeEndElement();
            xmlOut.writeEndElement();
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "unitDenominator", nsXbrli.getUri());
            xmlOut.writeStartElement(nsXbrli.getPrefix(), "measure", nsXbrli.getUri());
            xmlOut.writeCharacters(contents[1]);
            xmlOut.writeEndElement();
            xmlOut.writeEndElement();
            xmlOut.writeEndElement();
        }
        xmlOut.writeEndElement();
    }

    /**
     * Запись элемента с данными в XBRL
     *
     * @param xbrlValue {@link XbrlValue} значение для записи
     * @throws NamespaceNotFoundException исключение, которое возникает, когда нужный неймспейс не найден
     * @throws XMLStreamException         исключение, возникающее при работе с {@link XMLStreamWriter}
      */
    private void writeValue(XbrlValue xbrlValue) throws NamespaceNotFoundException, XMLStreamException {
        // The element's prefix comes from configuration, matched by URI. An element URI that is
        // not configured fails with NamespaceNotFoundException before anything is written for this
        // value.
        PpedProperties.Xbrl.Namespace elementNamespace = findNamespaceByUri(xbrlValue.getElementUri());
        xmlOut.writeStartElement(elementNamespace.getPrefix(), xbrlValue.getElementName(), elementNamespace.getUri());
        xmlOut.writeAttribute("contextRef", xbrlValue.getXbrlValueId().getXbrlContextId());
        // Decimals takes priority over precision, so at most one of the two attributes is written.
        if (xbrlValue.getDecimals() != null) {
            xmlOut.writeAttribute("decimals", xbrlValue.getDecimals().toString());
        } else if (xbrlValue.getPrecision() != null) {
            xmlOut.writeAttribute("precision", xbrlValue.getPrecision().toString());
        }
        if (xbrlValue.getXbrlUnit() != null) {
            xmlOut.writeAttribute("unitRef", xbrlValue.getXbrlUnit());
        }
        if (xbrlValue.getId() != null) {
            xmlOut.writeAttribute("id", xbrlValue.getId());
        }
        xmlOut.writeCharacters(xbrlValue.getValue());
        xmlOut.writeEndElement();
    }

    /**
     * Для работы со сносками начинается формирование тега footnoteLink
     *
     * @throws XbrlExportException исключение, которое возникает при работе с {@link XMLStreamWriter}
     */
    @Override
    public void writeFootnoteStartTag() throws XbrlExportException {
        try {
            // This must be called before any writeXbrlFootnote call, and writeFootnoteEndTag must
            // close it afterwards. Clearing the lists restarts duplicate tracking for the new
            // footnoteLink.
            xmlOut.writeStartElement(nsLink.getPrefix(), "footnoteLink", nsLink.getUri());
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "extended");
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "role", "http://www.xbrl.org/2003/role/link");

            processedFootnoteFactList.clear();
            processedFootnoteValueList.clear();
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Закрытие тега footnoteLink
     *
     * @throws XbrlExportException исключение, которое возникает при работе с {@link XMLStreamWriter}
     */
    @Override
    public void writeFootnoteEndTag() throws XbrlExportException {
        try {
            xmlOut.writeEndElement();
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Запись элемента сноски с данными
     *
     * @param xbrlFootnote {@link XbrlFootnote} значение для записи
     * @throws XMLStreamException         исключение, возникающее при работе с  {@link XMLStreamWriter}
     * @throws NamespaceNotFoundException исключение, которое возникает, когда нужный неймспейс не найден
      */
    private void writeFootnote(XbrlFootnote xbrlFootnote) throws XMLStreamException, NamespaceNotFoundException {
        // A null footnote, a blank fact id or blank content writes nothing and raises no error.
        if (xbrlFootnote == null) {
            return;
        }
        String footnoteFactId = xbrlFootnote.getFootnoteFactId();
        if (StringUtils.isBlank(footnoteFactId)) {
            return;
        }
        String footnoteContent = xbrlFootnote.getContent();
        if (StringUtils.isBlank(footnoteContent)) {
            return;
        }
        // The lists are cleared in writeFootnoteStartTag, so each fact gets at most one loc per
        // footnoteLink. Its label "fact_" + id must match the arc's "from" attribute below.
        if (!processedFootnoteFactList.contains(footnoteFactId)) {
            xmlOut.writeStartElement(nsLink.getPrefix(), "loc", nsLink.getUri());
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "locator");
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "href", "#" + footnoteFactId);
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "label", "fact_" + footnoteFactId);
            xmlOut.writeEndElement();
            processedFootnoteFactList.add(footnoteFactId);
        }

        // Identical footnote text is written once per footnoteLink and shared by every fact that
        // references it. The label is built from a random UUID, so labels differ between runs. The
        // map keeps the latest label for each text, and that label is what the arc points to.
        if (!processedFootnoteValueList.contains(footnoteContent)) {
            xmlOut.writeStartElement(nsLink.getPrefix(), "footnote", nsLink.getUri());
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "resource");
            String footnoteId = UUID.randomUUID().toString();
            String footnoteLabel = "footnote-" + footnoteId;
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "label", footnoteLabel);
            xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "role", "http://www.xbrl.org/2003/role/footnote");
            // Every footnote is tagged with xml:lang "ru", whatever its content.
            xmlOut.writeAttribute("xml", "", "lang", "ru");
            xmlOut.writeCharacters(footnoteContent);
            xmlOut.writeEndElement();
            processedFootnoteValueList.add(footnoteContent);
            footnoteValueIdMap.put(footnoteContent, footnoteLabel);
        }

        // An arc is written on every call, even when the loc and footnote already exist. Passing
        // the same fact and text twice therefore produces two arcs.
        xmlOut.writeStartElement(nsLink.getPrefix(), "footnoteArc", nsLink.getUri());
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "type", "arc");
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "arcrole", "http://www.xbrl.org/2003/arcrole/fact-footnote");
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "from", "fact_" + footnoteFactId);
        xmlOut.writeAttribute(nsXlink.getPrefix(), nsXlink.getUri(), "to", footnoteValueIdMap.get(footnoteContent));
        xmlOut.writeAttribute("order", StringUtils.isBlank(xbrlFootnote.getFootnoteNo()) ? "" : xbrlFootnote.getFootnoteNo());
        xmlOut.writeEndElement();
    }

    /**
     * Поиск неймспейса по его префиксу
     *
     * @param prefix префикс  для поиска
     * @return {@link PpedProperties.Xbrl.Namespace} найденный неймспейс
     * @throws NamespaceNotFoundException исключение, которое возникает, когда нужный неймспейс не найден
      */
    private PpedProperties.Xbrl.Namespace findNamespaceByPrefix(String prefix) throws NamespaceNotFoundException {
        // If several namespaces share a prefix, the first one in the list is used.
        PpedProperties.Xbrl.Namespace n = namespaces.stream().filter(ns -> ns.getPrefix().equals(prefix)).findFirst().orElse(null);
        if (n == null) {
            throw new NamespaceNotFoundException();
        }
        return n;
    }

    /**
     * Поиск неймспейса по его uri
     *
     * @param uri uri для поиска
     * @return {@link PpedProperties.Xbrl.Namespace} найденный неймспейс
     * @throws NamespaceNotFoundException исключение, которое возникает, когда нужный неймспейс не найден
      */
    private PpedProperties.Xbrl.Namespace findNamespaceByUri(String uri) throws NamespaceNotFoundException {
        // If several namespaces share a URI, the first one in the list, and its prefix, is used.
        PpedProperties.Xbrl.Namespace n = namespaces.stream().filter(ns -> ns.getUri().equals(uri)).findFirst().orElse(null);
        if (n == null) {
            throw new NamespaceNotFoundException();
        }
        return n;
    }
}
