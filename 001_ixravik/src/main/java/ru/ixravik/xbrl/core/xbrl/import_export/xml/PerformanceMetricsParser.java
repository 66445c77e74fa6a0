/*
 * Reads a metrics XML document, such as the one PerformanceMetricsWriter produces, into
 * PerformanceMetricValue objects. A metric start tag creates a value and fills it from its report,
 * type, value and moment attributes. The matching end tag adds that value to the result list.
 * Elements with other names are passed over.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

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

import ru.ixravik.xbrl.core.model.PerformanceMetricValue;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.MetricType;

public class PerformanceMetricsParser {

   private static final Logger log = LoggerFactory.getLogger(PerformanceMetricsParser.class);

   /**
    * This name and the attribute names below are unqualified, so only elements and attributes
    * without a namespace match.
    */
   private static final QName METRIC_QNAME = new QName("metric");

   private static final QName REPORT_QNAME = new QName("report");
   private static final QName TYPE_QNAME = new QName("type");
   private static final QName VALUE_QNAME = new QName("value");
   private static final QName MOMENT_QNAME = new QName("moment");

   /**
    * Kept across calls: parsing twice with one instance appends to the same list and returns it.
    */
   private List<PerformanceMetricValue> performanceMetricValues = new ArrayList<>();
   /**
    * Value under construction between a metric start tag and its end tag.
    */
   private PerformanceMetricValue performanceMetricValue;

   public List<PerformanceMetricValue> parseXml(InputStream inputStream) throws XMLStreamException {

      XMLEventReader xmlEventReader;
      XMLEvent xmlEvent;
      XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
      // no DTDs or external entities in metric files
      xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

      xmlEventReader = xmlInputFactory.createXMLEventReader(
         new InputStreamReader(
            new BOMInputStream(inputStream),
            StandardCharsets.UTF_8
         )
      );

      while (xmlEventReader.hasNext()) {
         xmlEvent = xmlEventReader.peek();
         if (xmlEvent.isStartElement()) {
            StartElement startElement = xmlEvent.asStartElement();
            // All four attributes are required. A missing one gives a null attribute and a
            // NullPointerException, and bad text fails in valueOf, parseDouble or LocalTime.parse.
            if (startElement.getName().equals(METRIC_QNAME)) {
               performanceMetricValue = new PerformanceMetricValue();
               performanceMetricValue.setReportName(startElement.getAttributeByName(REPORT_QNAME).getValue());
               // The type must be the exact name of a MetricType constant.
               performanceMetricValue.setMetricType(MetricType.valueOf(startElement.getAttributeByName(TYPE_QNAME).getValue()));
               performanceMetricValue.setValue(Double.parseDouble((startElement.getAttributeByName(VALUE_QNAME).getValue())));
               // Moment is an ISO local time, such as 14:05:30 or 14:05.
               performanceMetricValue.setMoment(LocalTime.parse(startElement.getAttributeByName(MOMENT_QNAME).getValue()));
            }
         } else if (xmlEvent.isEndElement()) {
            EndElement endElement = xmlEvent.asEndElement();
            // A self-closing <metric/> still yields an end event, so it is added too.
            if (endElement.getName().equals(METRIC_QNAME)) {
               performanceMetricValues.add(performanceMetricValue);
            }
         }
         // peek only looks ahead; this call consumes the event so the loop advances.
         xmlEventReader.nextEvent();
      }

      return performanceMetricValues;
   }
}
