/*
 * Static entry points of the library. Each method forwards its arguments to a static method of a
 * service class and returns that service's InputStream result. Several operations come both with
 * paths or URIs as strings and with streams. Only some string forms convert a path first, into a
 * Path via Paths.get or into a File. A ConversionException from a service passes through
 * unchanged.
 */
package ru.ixravik.xbrl.lib;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.service.ConvertXbrlToXmlService;
import ru.ixravik.xbrl.lib.service.ConvertXmlToXbrlService;
import ru.ixravik.xbrl.lib.service.CreateServiceFile;
import ru.ixravik.xbrl.lib.service.CreateXpathsRequestService;
import ru.ixravik.xbrl.lib.service.CreateXsdService;

public class Converter {


    /**
     * cachePath is turned into a Path here, while the next overload hands its cache location to
     * the service as a raw string.
     */
    public static InputStream convertJsonToXsd(String cachePath, String dictionaryUri, String entryPoint, String taxonomyId, String version, List<String> entryPointLabels, String rolesJsonUri, Boolean addRcCodes) throws ConversionException {
        return CreateXsdService.jsonToXsd(Paths.get(cachePath),dictionaryUri, entryPoint, taxonomyId, version, entryPointLabels, rolesJsonUri, addRcCodes);

    }

    public static InputStream convertJsonToXsd(String cacheUri, String entryPoint, String taxonomyId, String version, List<String> entryPointLabels, String rolesJsonUri, Boolean addRcCodes) throws ConversionException {

        return CreateXsdService.jsonToXsd(cacheUri,entryPoint, taxonomyId, version, entryPointLabels, rolesJsonUri, addRcCodes);

    }


    /**
     * inputXml names a file and is wrapped as a File, and jsonPath becomes a Path; the XSD path
     * and the other strings pass through as given.
     */
    public static InputStream convertXmlToXbrl(String inputXml, String xsdSchemaPath, String jsonPath, String unitsUri,  String periodsUri, String ep, String xPaths) throws ConversionException {
        return ConvertXmlToXbrlService.xmlToXbrl(new File(inputXml), xsdSchemaPath, Paths.get(jsonPath), unitsUri, periodsUri, ep, xPaths);
    }

    public static InputStream convertXmlToXbrl(InputStream inputXml, InputStream inputXsd, InputStream cacheZip, InputStream xPaths) throws ConversionException {

        return ConvertXmlToXbrlService.xmlToXbrl(inputXml, inputXsd, cacheZip, xPaths);
    }

    /**
     * Stream variant of convertXmlToXbrl whose third argument is a cache JSON stream rather than a
     * cache zip, routed to the separate service method xmlToXbrl2.
     */
    public static InputStream convertXmlToXbrl2(InputStream inputXml, InputStream inputXsd, InputStream cacheJson, InputStream xPaths) throws ConversionException {

        return ConvertXmlToXbrlService.xmlToXbrl2(inputXml, inputXsd, cacheJson, xPaths);
    }

    /**
     * In both xbrlToXml overloads version stays a plain string; only the document, the schema and
     * xPaths switch between path strings and streams.
     */
    public static InputStream convertXbrlToXml(String inputXml, String xsdSchemaPath, String version, String xPaths)  throws ConversionException {

        return ConvertXbrlToXmlService.xbrlToXml(inputXml, xsdSchemaPath, version, xPaths);
    }

    public static InputStream convertXbrlToXml(InputStream inputXml, InputStream inputXsd, String version, InputStream xPaths)  throws ConversionException {

        return ConvertXbrlToXmlService.xbrlToXml(inputXml, inputXsd, version, xPaths);
    }

    /**
     * The string form takes a version and the stream form does not.
     */
    public static InputStream createXpathsRequest(String inputXml, String xsdSchemaPath, String version) throws ConversionException {
        return CreateXpathsRequestService.createRequestJson(inputXml, xsdSchemaPath, version);
    }

    public static InputStream createXpathsRequest(InputStream inputXml, InputStream inputXsdSchema) throws ConversionException {
        return CreateXpathsRequestService.createRequestJson(inputXml, inputXsdSchema);
    }

    public static InputStream createServiceFile(InputStream inputXml) throws ConversionException {
        return CreateServiceFile.create(inputXml);
    }
}
