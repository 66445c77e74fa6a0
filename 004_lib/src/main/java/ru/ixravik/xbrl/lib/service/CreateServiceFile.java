/*
 * Reads a submitted XBRL instance and builds from it the ServiceInfo XML that describes the
 * reporting package. create parses the input and takes the root element's namespace plus ".xsd" as
 * the entry point. It asks DataFinder for the report date, which moves one day forward for regular
 * reports, names the instance via getXbrlName and lets fillServiceFile populate a new DOM. That
 * DOM is serialised with two-space indentation into memory and returned as a stream. Parse
 * problems surface as INVALID_XML_DOC and serialisation problems as XML_TRANSFORM_ERROR.
 */
package ru.ixravik.xbrl.lib.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.handlers.ValidationHandler;
import ru.ixravik.xbrl.lib.utils.DataFinder;

/**
 * Класс для работы с сервисным файлом.
 */
public class CreateServiceFile {

  private static final Logger log = LoggerFactory.getLogger(CreateServiceFile.class);

  /**
   * Создание сервисного XML файла из заданного экземпляра
   * 
   * @param inputXml {@link InputStream} на предоставленный XBRL файл лица,
   *                 который необходимо упаковать в пакет
   * @return {@link InputStream}
   * @throws ConversionException - в случае ошибки
   */
  public static InputStream create(InputStream inputXml) throws ConversionException {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

    DocumentBuilder docBuilder;
    Document inputDoc;

    // Namespace awareness is required here: without it getNamespaceURI on the root element below
    // returns null and the entry point cannot be derived from it.
    docFactory.setNamespaceAware(true);

    try {
      // Запрет внешних сущностей и внешних DTD во входном документе
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilder = docFactory.newDocumentBuilder();
      // Parse warnings and errors are routed to ValidationHandler; whatever it or the parser
      // throws is wrapped by the catch below as INVALID_XML_DOC.
      docBuilder.setErrorHandler(new ValidationHandler()); // КОСТЫЛЬ На ошибки валидации и парсинга
      inputDoc = docBuilder.parse(inputXml);
      // A second builder from a plain factory is made only to create the empty output document;
      // the parsed input is already held in inputDoc.
      docFactory = DocumentBuilderFactory.newInstance();
      docBuilder = docFactory.newDocumentBuilder();
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_XML_DOC, ex.getMessage(), ex);
    }
    String nameSpaceUri = inputDoc.getDocumentElement().getNamespaceURI();
    String entryPoint = nameSpaceUri + ".xsd";
    // getAttribute yields an empty string when OGRN is missing, so the file name then gets an
    // empty code segment instead of failing.
    String kodOrg = inputDoc.getDocumentElement().getAttribute("OGRN");
    String otchDate = DataFinder.findOtchData(inputDoc, nameSpaceUri, entryPoint);
    if (DataFinder.isRegularReport(entryPoint))
      otchDate = DataFinder.addDaysToDate(otchDate, 1); // Если стандартная неткачественная отчетность, отошли на
                                                        // следующий день
    String instanceName = getXbrlName(kodOrg, entryPoint, otchDate);

    Document serviceFile = docBuilder.newDocument();
    // The shifted report date ends up in ReportDate and the generated instance name in
    // FileItem/Name of the service document.
    fillServiceFile(serviceFile, instanceName, otchDate);
    ByteArrayOutputStream respBaos = new ByteArrayOutputStream();

    try {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      Result result = new StreamResult(respBaos);
      transformer.transform(new DOMSource(serviceFile), result);
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.XML_TRANSFORM_ERROR, ex.getMessage(), ex);
    }
    return new ByteArrayInputStream(respBaos.toByteArray());
  }

  /**
   * Builds ServiceInfo with a fixed title and Type_Message, a Files element holding one FileItem
   * that names the instance, and ReportDate after Files. The returned name swaps the first "XBRL"
   * for "Service" and ".xbrl" for ".xml", so XBRL_A_f_1.xml becomes Service_A_f_1.xml.
   */
  private static String fillServiceFile(Document doc, String instanceName, String repDate) throws ConversionException {
    Element root = doc.createElement("ServiceInfo");
    // The document comes from a builder that is not namespace aware, so these namespace
    // declarations are added as ordinary attributes on the root.
    root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    doc.appendChild(root);
    Element name = doc.createElement("Name");
    name.setTextContent("Служебный файл пакета отчетности");
    root.appendChild(name);
    Element type = doc.createElement("Type_Message");
    type.setTextContent("XBRL");
    root.appendChild(type);
    Element file = doc.createElement("Files");
    root.appendChild(file);
    Element item = doc.createElement("FileItem");
    file.appendChild(item);
    name = doc.createElement("Name");
    name.setTextContent(instanceName);
    item.appendChild(name);
    Element desc = doc.createElement("Description");
    desc.setTextContent("XBRL файл пакета отчётности");
    item.appendChild(desc);
    Element date = doc.createElement("ReportDate");
    date.setTextContent(repDate);
    root.appendChild(date);
    return instanceName.replaceFirst("XBRL", "Service").replace(".xbrl", ".xml");
  }

  private static String getXbrlName(String kodOrg, String entryPoint, String otchDate) {
    // Example: OGRN "12/3", an entry point ending in "/form.xsd" and date text "1-2-3" give
    // "XBRL_12-3_form_123.xml". The middle part is the text between the last "/" and the last "."
    // of the entry point; with no "/" it starts at index 0.
    return "XBRL_" + kodOrg.replace("/", "-") + "_"
        + entryPoint.substring(entryPoint.lastIndexOf("/") + 1, entryPoint.lastIndexOf(".")) + "_"
        + otchDate.replace("-", "") + ".xml";
  }
}
