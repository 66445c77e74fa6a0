/*
 * Writes a small XML document holding one empty template element whose attributes describe an
 * export: creation date, version, entry point, taxonomy version and name. All the work happens in
 * the constructor. It builds a UTF-8 StAX writer and routes it through a StaxPrettyPrintHandler
 * proxy. It then calls prepare for the XML declaration and writeBaseInfo for the element, which
 * also ends the document and closes the writer. The instance has no use after construction, and
 * the caller keeps ownership of the output stream.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.utils.StaxPrettyPrintHandler;

public class DeltaXmlWriter {

   private static final Logger log = LoggerFactory.getLogger(DeltaXmlWriter.class);

   private final ExportTemplateStruct exportTemplateStruct;
   private final OutputStream outputStream;
   private final XMLStreamWriter xmlOut;
   /**
    * Extension removed from the entry point's file name when building the default template name.
    */
   private final String ENTRY_POINT_FILE_EXT = ".xsd";

   public DeltaXmlWriter(ExportTemplateStruct exportTemplateStruct, OutputStream outputStream) throws XMLStreamException, UnsupportedEncodingException {
      this.exportTemplateStruct = exportTemplateStruct;
      this.outputStream = outputStream;
      XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newFactory()
         .createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)));
      StaxPrettyPrintHandler handler = new StaxPrettyPrintHandler(xmlStreamWriter);
      // Every XMLStreamWriter call made through xmlOut goes to the handler, which wraps the real
      // writer created above.
      xmlOut = (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
         new Class[]{XMLStreamWriter.class}, handler);
      prepare();
      writeBaseInfo();
   }

   private void prepare() {
      try {
         xmlOut.writeStartDocument("UTF-8", "1.0");
         xmlOut.writeCharacters(System.getProperty("line.separator"));
      } catch (XMLStreamException e) {
         // A failure in the prologue is only logged, so construction still goes on to
         // writeBaseInfo.
         log.error(ExceptionUtils.getStackTrace(e));
      }
   }

   private void writeBaseInfo() {
      try {
         xmlOut.writeStartElement("template");

         // Today's ISO date from the system clock, in yyyy-MM-dd form.
         xmlOut.writeAttribute("createDate", LocalDate.now().toString());
         xmlOut.writeAttribute("version", exportTemplateStruct.getVersion());
         xmlOut.writeAttribute("entryPoint", exportTemplateStruct.getEntryPoint());
         xmlOut.writeAttribute("taxonomyVersion", exportTemplateStruct.getTaxonomyVersion());
         // For an entry point of dir/ep.xsd and version 3 this gives Template_ep_<today>_3;
         // replace removes every .xsd occurrence in the file name, not only a trailing one.
         String defaultTemplateName =
            "Template_" + FilenameUtils.getName(exportTemplateStruct.getEntryPoint()).replace(ENTRY_POINT_FILE_EXT, "") + "_" + LocalDate.now().toString() + "_" +
               exportTemplateStruct.getVersion();
         String templateName;
         if (exportTemplateStruct.getName().equals(defaultTemplateName)) {
            templateName = defaultTemplateName;
         } else {
            templateName = exportTemplateStruct.getName();
         }
         xmlOut.writeAttribute("name", templateName);

         xmlOut.writeEndElement();
         xmlOut.writeEndDocument();

         OutputStreamWriter osw = new OutputStreamWriter(outputStream);
         osw.write("");
         osw.flush();

         xmlOut.flush();
         // Closing the StAX writer does not close the underlying stream, which stays the caller's
         // to close.
         xmlOut.close();

      } catch (XMLStreamException | IOException e) {
         // Errors are logged and then rethrown, so the constructor does not return normally with
         // partial output.
         log.error(ExceptionUtils.getStackTrace(e));
         throw new IllegalStateException(e);
      }
   }

}
