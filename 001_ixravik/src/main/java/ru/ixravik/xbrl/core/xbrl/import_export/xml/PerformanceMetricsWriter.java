/*
 * Streams a metrics XML document to a caller-owned stream. The constructor writes the declaration
 * and opens the metrics root, and each writeMetricValue call appends one complete metric element.
 * closeWriting ends the root and the document and closes the writer. Calls must follow that order,
 * with closeWriting last and called once. Write errors are logged, not thrown.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.utils.StaxPrettyPrintHandler;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.MetricType;

@SuppressWarnings("Duplicates")
public class PerformanceMetricsWriter {

   private static final Logger log = LoggerFactory.getLogger(PerformanceMetricsWriter.class);

   private final OutputStream outputStream;
   private final XMLStreamWriter xmlOut;

   public PerformanceMetricsWriter(OutputStream outputStream) throws XMLStreamException {
      this.outputStream = outputStream;
      XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newFactory()
         .createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)));
      StaxPrettyPrintHandler handler = new StaxPrettyPrintHandler(xmlStreamWriter);
      xmlOut = (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
         new Class[]{XMLStreamWriter.class}, handler);
      writeBaseInfo();
   }

   private void writeBaseInfo() {
      try {
         xmlOut.writeStartDocument("UTF-8", "1.0");
         xmlOut.writeCharacters(System.getProperty("line.separator"));
         xmlOut.writeStartElement("metrics");
      } catch (XMLStreamException e) {
         log.error(ExceptionUtils.getStackTrace(e));
      }
   }

   /**
    * Synchronized so that element events from concurrent callers do not interleave; closeWriting
    * is not, so all writes must finish before it runs.
    */
   public synchronized void writeMetricValue(String reportName, MetricType metricType, double value) {
      try {
         xmlOut.writeStartElement("metric");
         xmlOut.writeAttribute("report", reportName);
         // PerformanceMetricsParser reads this back with MetricType.valueOf, which expects the
         // constant name.
         xmlOut.writeAttribute("type", metricType.toString());
         // Double.toString gives text such as 2.5 or 1.0E7, both of which Double.parseDouble
         // accepts.
         xmlOut.writeAttribute("value", Double.toString(value));
         // Current local time cut to whole seconds; LocalTime.toString drops zero seconds, so
         // 14:05:00 is written as 14:05.
         xmlOut.writeAttribute("moment", LocalTime.now().withNano(0).toString());
         xmlOut.writeEndElement();
      } catch (XMLStreamException e) {
         log.error(ExceptionUtils.getStackTrace(e));
      }
   }

   public void closeWriting() {
      try {
         xmlOut.writeEndElement();
         xmlOut.writeEndDocument();

         OutputStreamWriter osw = new OutputStreamWriter(outputStream);
         osw.write("");
         osw.flush();

         xmlOut.flush();
         // Closing the StAX writer leaves outputStream open for the caller to close.
         xmlOut.close();

      } catch (XMLStreamException | IOException e) {
         log.error(ExceptionUtils.getStackTrace(e));
      }
   }

}
