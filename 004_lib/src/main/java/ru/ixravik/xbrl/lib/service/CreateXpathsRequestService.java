package ru.ixravik.xbrl.lib.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.handlers.ValidationHandler;
import ru.ixravik.xbrl.lib.model.xpath.Request;
import ru.ixravik.xbrl.lib.utils.DataFinder;

/**
 * Класс для генерации JSON со всеми формулами.
 */
public class CreateXpathsRequestService {

  /**
   * Создание JSON со всеми необходимыми полями из предоставленного отчета
   * 
   * @param inputXml       {@link InputStream} на предоставленный XBRL файл лица,
   *                       который необходимо упаковать в пакет
   * @param inputXsdSchema {@link InputStream} на ссылочную XSD схему (файл из
   *                       pattern)
   * @return {@link InputStream}
   * @throws ConversionException - в случае ошибки
   */
  public static InputStream createRequestJson(InputStream inputXml, InputStream inputXsdSchema)
      throws ConversionException {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    InputStream inputStream;
    byte[] inputSchema;
    try {
      inputSchema = inputXsdSchema.readAllBytes();

      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      factory.newSchema(new StreamSource(new ByteArrayInputStream(inputSchema)));

      docFactory.setIgnoringElementContentWhitespace(true);
      docFactory.setIgnoringComments(true);
      docFactory.setNamespaceAware(true);

    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_XSD_SCHEMA, ex.getMessage(), ex);
    }

    DocumentBuilder docBuilder;
    Document xsdSchema;
    Document inputDoc;

    try {
      // Запрет внешних сущностей и внешних DTD во входном документе
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilder = docFactory.newDocumentBuilder();
      docBuilder.setErrorHandler(new ValidationHandler());
      inputDoc = docBuilder.parse(inputXml);

      docFactory = DocumentBuilderFactory.newInstance();
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilder = docFactory.newDocumentBuilder();
      xsdSchema = docBuilder.parse(new ByteArrayInputStream(inputSchema));

    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_XML_DOC, ex.getMessage(), ex);
    }

    String nameSpaceUri = inputDoc.getDocumentElement().getTagName().endsWith("xbrl") ? ""
        : DataFinder.getXsdNamespace(xsdSchema);
    Request request = DataFinder.findPeriodFormula(xsdSchema);
    request.setTaxonomyId(xsdSchema.getDocumentElement().getAttribute("version"));

    request.parameters.put("refPeriodEnd", DataFinder.findOtchData(inputDoc, nameSpaceUri,
        DataFinder.getEntryPointFromXsd(xsdSchema)));

    String nachDate = DataFinder.findNachData(inputDoc, nameSpaceUri);

    if (!nachDate.isEmpty())
      request.parameters.put("refPeriodStart", nachDate);

    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      ObjectMapper objectMapper = new ObjectMapper();
      objectMapper.writeValue(output, request);
      inputStream = new ByteArrayInputStream(output.toByteArray());
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_XPATH, ex.getMessage(), ex);
    }

    return inputStream;
  }

  /**
   * Создание JSON со всеми необходимыми полями из предоставленного отчета
   * 
   * @param inputXml      путь к предоставленному XBRL файлу лица, который
   *                      необходимо упаковать в пакет
   * @param xsdSchemaPath путь к ссылочной XSD схеме (файл из pattern)
   * @param version       не используется
   * @return {@link InputStream}
   * @throws ConversionException - в случае ошибки
   */
  public static InputStream createRequestJson(String inputXml, String xsdSchemaPath, String version)
      throws ConversionException {

    try (InputStream inputStreamXml = new FileInputStream(inputXml);
        InputStream inputStreamXsd = new FileInputStream(xsdSchemaPath);) {
      return createRequestJson(inputStreamXml, inputStreamXsd);
    } catch (ConversionException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.ILLEGAL_ARGS, ex.getMessage(), ex);
    }
  }
}
