/*
 * Reads metric elements from an XML stream into PerformanceMetricValue objects. A start tag builds
 * a new value from its report, type, value and moment attributes and keeps it in a field. The
 * matching end tag appends that value to the result list. Both fields live on the instance, so
 * calling parseXml again on the same object adds to the list returned earlier.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.model.PerformanceMetricValue;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.MetricType;

public class PerformanceMetricsParser {

    private static final Logger log = LoggerFactory.getLogger(PerformanceMetricsParser.class);

    private static final QName METRIC_QNAME = new QName("metric");
    private static final QName REPORT_QNAME = new QName("report");
    private static final QName TYPE_QNAME = new QName("type");
    private static final QName VALUE_QNAME = new QName("value");
    private static final QName MOMENT_QNAME = new QName("moment");
    /**
     * Returned directly by parseXml, so the caller holds the same list that this instance keeps
     * adding to.
     */
    private List<PerformanceMetricValue> performanceMetricValues = new ArrayList<>();
    /**
     * The metric currently being read, set on its start tag and appended on its end tag.
     */
    private PerformanceMetricValue performanceMetricValue;

    public List<PerformanceMetricValue> parseXml(InputStream inputStream) throws XMLStreamException {

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // защита от XXE при STAX-парсинге
        xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader (new InputStreamReader(new BOMInputStream(inputStream), StandardCharsets.UTF_8));
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.peek();

            // A self-closing <metric/> still yields both a start and an end event, so it is added
            // like any other metric.
            if (xmlEvent.isStartElement()) {
                StartElement startElement = xmlEvent.asStartElement();
                if (startElement.getName().equals(METRIC_QNAME)) {
                    performanceMetricValue = new PerformanceMetricValue();
                    // Each attribute is required: a missing one makes getAttributeByName return
                    // null, and getValue then fails. type must match an enum constant name
                    // exactly, value is read by Double.parseDouble (e.g. "1.5" gives 1.5), and
                    // moment must be an ISO local time such as "10:15:30".
                    performanceMetricValue.setReportName(startElement.getAttributeByName(REPORT_QNAME).getValue());
                    performanceMetricValue.setMetricType(MetricType.valueOf(startElement.getAttributeByName(TYPE_QNAME).getValue()));
                    performanceMetricValue.setValue(Double.parseDouble(startElement.getAttributeByName(VALUE_QNAME).getValue()));
                    performanceMetricValue.setMoment(LocalTime.parse(startElement.getAttributeByName(MOMENT_QNAME).getValue()));
                }
            } else if (xmlEvent.isEndElement()) {
                EndElement endElement = xmlEvent.asEndElement();
                if (endElement.getName().equals(METRIC_QNAME)) {
                    performanceMetricValues.add(performanceMetricValue);
                }
            }
            xmlEventReader.nextEvent();
        }
        return this.performanceMetricValues;
    }
}
