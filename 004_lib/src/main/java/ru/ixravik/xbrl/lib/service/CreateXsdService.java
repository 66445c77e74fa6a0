/*
 * Builds an entry-point XSD schema from a JSON table cache and post-processes it with a stylesheet
 * from the classpath. The first jsonToXsd reads one cache file that maps role names to tables. The
 * second reads every regular file in a directory as one table and also loads a period dictionary.
 * Both can read a roles JSON whose order sets the table order, otherwise tables keep their natural
 * order. The sorted tables go to XsDocumentBuilder, whose DOM is serialised and passed to
 * transformWithXslt, with memory and timing logged at each stage.
 */
package ru.ixravik.xbrl.lib.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.ixravik.xbrl.lib.builders.xsd.XsDocumentBuilder;
import ru.ixravik.xbrl.lib.dto.Role;
import ru.ixravik.xbrl.lib.dto.StructureTablesWithUT;
import ru.ixravik.xbrl.lib.dto.TreeBasedTable;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.utils.MemoryInfo;

/**
 * Класс для генерации XSD схемы по JSON-кэшу
 */
public class CreateXsdService {

  private static final Logger log = LoggerFactory.getLogger(CreateXsdService.class);

  /**
   * Метод конвертации JSON-кэша в XSD схему. На вход json и entry-point. На
   * выходе xslt-трансформированная XSD схема
   * 
   * @param jsonUri          путь к JSON-кэшу
   * @param entryPoint       точка входа, по которой метод будет вставлять в XSD
   *                         схему необходимые метаданные
   * @param taxonomyId       код отчетной формы (из кэша)
   * @param version          версия отчетной формы
   * @param entryPointLabels необязательный список текстов в параграфе (вопросе
   *                         СМИ)
   * @param rolesJsonUri     необязательный путь к json-файлу с ролями; порядок
   *                         ролей в файле задает порядок сортировки (name -
   *                         наименование)
   * @param addRcCodes       true - в XSD вставлять РС коды
   * @return {@link InputStream}
   * @throws ConversionException - в случае ошибки
   */
  public static InputStream jsonToXsd(String jsonUri, String entryPoint, String taxonomyId, String version,
      List<String> entryPointLabels, String rolesJsonUri, Boolean addRcCodes) throws ConversionException {
    log.info("Start create xsd: " + LocalTime.now());
    // curDate marks the start so the total duration can be logged in milliseconds at the end.
    Date curDate = new Date();

    XsDocumentBuilder xsDocumentBuilder;

    try {
      // Any failure while constructing the builder is reported as ILLEGAL_ARGS.
      xsDocumentBuilder = new XsDocumentBuilder(entryPointLabels, taxonomyId, version, entryPoint);
      // Only an explicit false changes the builder; for true it keeps whatever default the builder
      // has.
      if (!addRcCodes)
        xsDocumentBuilder.setAddRcCodes(false);
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.ILLEGAL_ARGS, ex.getMessage(), ex);
    }

    ByteArrayOutputStream respBaos = new ByteArrayOutputStream();

    TreeSet<TreeBasedTable> treeBasedTableSet = new TreeSet<>();

    // This overload has no period dictionary, so the builder receives null periods.
    xsDocumentBuilder.setPeriods(null);

    List<HashMap<String, String>> rolesList = null;

    if (rolesJsonUri != null && !rolesJsonUri.isEmpty()) {
      try (InputStream input = Files.newInputStream(Paths.get(rolesJsonUri))) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Untyped readValue turns each JSON object into a map; the comparator below looks up each
        // entry's "name" and uses the entry's list position as the sort key.
        rolesList = objectMapper.readValue(input, List.class);
      } catch (Exception ex) {
        throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_ROLES, ex.getMessage(), ex);
      }
    }
    log.info("AfterRolesJsonParsing: " + MemoryInfo.memoryValues());

    StructureTablesWithUT structureTablesWithUT;

    // Содержимое кэша оборачивается в объект с полем "Value"
    try (InputStream input = Files.newInputStream(Paths.get(jsonUri));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
      // The raw cache is wrapped so its top-level object becomes the Value property of
      // StructureTablesWithUT, e.g. {"r1":{...}} is read as {"Value":{"r1":{...}}}; the whole file
      // is held in memory for this.
      baos.writeBytes("{\"Value\":".getBytes(StandardCharsets.UTF_8));
      baos.writeBytes(input.readAllBytes());
      baos.writeBytes("}".getBytes(StandardCharsets.UTF_8));
      ObjectMapper objectMapper = new ObjectMapper();
      structureTablesWithUT = objectMapper.readValue(new ByteArrayInputStream(baos.toByteArray()),
          StructureTablesWithUT.class);
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_CACHE, ex.getMessage(), ex);
    }

    // Each table gets a Role whose name is its map key and whose label is its roleLabel, because
    // the comparator and builder read role.name. The TreeSet keeps only one of any tables that
    // compare as equal.
    for (String roleName : structureTablesWithUT.treeBasedTableHashMap.keySet()) {
      TreeBasedTable treeBasedTable = structureTablesWithUT.treeBasedTableHashMap.get(roleName);
      Role role = new Role();
      role.label = treeBasedTable.roleLabel;
      role.name = roleName;
      treeBasedTable.role = role;
      treeBasedTableSet.add(treeBasedTable);
    }

    List<HashMap<String, String>> finalRolesList = rolesList;

    // Without a roles file the tables keep their natural order. With one, each table is ranked by
    // the index of the first roles entry with a matching name, and a name not in the list gets -1
    // and sorts first. Example: roles A, B, C and tables with roles C, X, A come out as X, A, C.
    // The sort is stable, so unlisted tables stay in natural order among themselves.
    List<TreeBasedTable> sortedTreeBaseSet = finalRolesList == null ? treeBasedTableSet.stream().sorted().collect(
        Collectors.toList())
        : treeBasedTableSet.stream().sorted((t1, t2) -> {
          HashMap<String, String> role1 = finalRolesList.stream().filter(r -> r.get("name").equals(t1.role.name))
              .findFirst().orElse(null);
          HashMap<String, String> role2 = finalRolesList.stream().filter(r -> r.get("name").equals(t2.role.name))
              .findFirst().orElse(null);
          return Integer.compare(finalRolesList.indexOf(role1), finalRolesList.indexOf(role2));
        }).collect(
            Collectors.toList());

    // The builder must have its periods and sorted tables set before build is called.
    xsDocumentBuilder.setSortedTreeBaseSet(sortedTreeBaseSet);

    log.info("AfterMetaDataParsing: " + MemoryInfo.memoryValues());

    // build combines the labels, form code, version and entry point given to the constructor with
    // the periods and sorted tables set above.
    Document doc = xsDocumentBuilder.build(); // Тут получим EntryPoint XSD файл
    log.info("AfterCreatingXsd: " + MemoryInfo.memoryValues());

    byte[] xml;
    try {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      // Plain identity serialisation without indentation; formatting is left to the stylesheet
      // pass.
      Transformer transformer = transformerFactory.newTransformer();
      Result result = new StreamResult(respBaos);
      transformer.transform(new DOMSource(doc), result);
      xml = respBaos.toByteArray();
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.XML_TRANSFORM_ERROR, ex.getMessage(), ex);
    }

    log.info("AfterAllOperations: " + MemoryInfo.memoryValues());
    log.info("End create xsd: " + LocalTime.now());
    log.info("Total time: " + (new Date().getTime() - curDate.getTime()) + " mls");

    // The caller receives the stylesheet output, not the raw builder schema.
    return transformWithXslt(xml);
  }

  /**
   * Конвертация кэша таблиц из каталога в XSD схему
   * 
   * @param entryPointPath   путь до каталога с кэшем
   * @param dictionaryUri    путь до кэша с датами (словарь)
   * @param entryPoint       точка входа, по которой метод будет вставлять в XSD
   *                         схему необходимые метаданные
   * @param taxonomyId       код отчетной формы (из кэша)
   * @param version          версия отчетной формы
   * @param entryPointLabels необязательный список текстов в параграфе (вопросе
   *                         СМИ)
   * @param rolesJsonUri     необязательный путь к json-файлу с ролями с
   *                         указанием порядка сортировки
   * @param addRcCodes       true - в XSD вставлять РС коды
   * @return {@link InputStream}
   * @throws ConversionException - в случае ошибки
   */
  public static InputStream jsonToXsd(Path entryPointPath, String dictionaryUri, String entryPoint, String taxonomyId,
      String version, List<String> entryPointLabels, String rolesJsonUri, Boolean addRcCodes)
      throws ConversionException {
    log.info("Start create xsd: " + LocalTime.now());
    Date curDate = new Date();

    XsDocumentBuilder xsDocumentBuilder;

    try {
      xsDocumentBuilder = new XsDocumentBuilder(entryPointLabels, taxonomyId, version, entryPoint);
      // Here a null leaves the builder default, and either boolean value is applied as given.
      if (addRcCodes != null)
        xsDocumentBuilder.setAddRcCodes(addRcCodes);
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.ILLEGAL_ARGS, ex.getMessage(), ex);
    }

    ByteArrayOutputStream respBaos = new ByteArrayOutputStream();

    TreeSet<TreeBasedTable> treeBasedTableSet = new TreeSet<>();

    HashMap<String, String> periods;
    try (InputStream input = Files.newInputStream(Paths.get(dictionaryUri))) {
      ObjectMapper objectMapper = new ObjectMapper();
      // The dictionary is read as a flat string-to-string map and handed to the builder as its
      // periods.
      periods = objectMapper.readValue(input, HashMap.class);
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_DIC, ex.getMessage(), ex);
    }

    xsDocumentBuilder.setPeriods(periods);

    List<HashMap<String, String>> rolesList = null;

    if (rolesJsonUri != null && !rolesJsonUri.isEmpty()) {
      try (InputStream input = Files.newInputStream(Paths.get(rolesJsonUri))) {
        ObjectMapper objectMapper = new ObjectMapper();
        rolesList = objectMapper.readValue(input, List.class);
      } catch (Exception ex) {
        throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_ROLES, ex.getMessage(), ex);
      }
    }
    log.info("AfterRolesJsonParsing: " + MemoryInfo.memoryValues());

    // Only regular files directly in the directory are read, each as one TreeBasedTable;
    // subdirectories are skipped. Listing order does not matter because the TreeSet and the sort
    // decide it. Any unreadable file aborts the whole call as INVALID_JSON_CACHE.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(entryPointPath)) {
      for (Path path : stream) {
        if (Files.isDirectory(path))
          continue;
        try (InputStream input = Files.newInputStream(Paths.get(path.toString()));) {
          ObjectMapper objectMapper = new ObjectMapper();
          TreeBasedTable treeBasedTable = objectMapper.readValue(input, TreeBasedTable.class);
          treeBasedTableSet.add(treeBasedTable);
        }
      }
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_CACHE, ex.getMessage(), ex);
    }

    // Unlike the single-file overload, no Role is assigned here, so the comparator relies on the
    // role read from each table file.
    List<HashMap<String, String>> finalRolesList = rolesList;
    List<TreeBasedTable> sortedTreeBaseSet = finalRolesList == null ? treeBasedTableSet.stream().sorted().collect(
        Collectors.toList())
        : treeBasedTableSet.stream().sorted((t1, t2) -> {
          HashMap<String, String> role1 = finalRolesList.stream().filter(r -> r.get("name").equals(t1.role.name))
              .findFirst().orElse(null);
          HashMap<String, String> role2 = finalRolesList.stream().filter(r -> r.get("name").equals(t2.role.name))
              .findFirst().orElse(null);
          return Integer.compare(finalRolesList.indexOf(role1), finalRolesList.indexOf(role2));
        }).collect(
            Collectors.toList());

    xsDocumentBuilder.setSortedTreeBaseSet(sortedTreeBaseSet);

    log.info("AfterMetaDataParsing: " + MemoryInfo.memoryValues());

    Document doc = xsDocumentBuilder.build(); // Тут получим EntryPoint XSD файл
    log.info("AfterCreatingXsd: " + MemoryInfo.memoryValues());

    byte[] xml;
    try {
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      Result result = new StreamResult(respBaos);
      transformer.transform(new DOMSource(doc), result);
      xml = respBaos.toByteArray();
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.XML_TRANSFORM_ERROR, ex.getMessage(), ex);
    }

    log.info("AfterAllOperations: " + MemoryInfo.memoryValues());
    log.info("End create xsd: " + LocalTime.now());
    log.info("Total time: " + (new Date().getTime() - curDate.getTime()) + " mls");

    return transformWithXslt(xml);
  }

  /**
   * Runs the serialised schema through xslt_transform.xsl from the classpath, with attributes.xml
   * offered to the stylesheet as the document named "attributes". Returns the indented result in
   * memory. Any parser, stylesheet or transform failure becomes XSLT_TRANSFORM_ERROR.
   */
  private static InputStream transformWithXslt(byte[] input) throws ConversionException {
    ByteArrayOutputStream respBaos = new ByteArrayOutputStream();
    ClassPathResource resource = new ClassPathResource("xslt_transform.xsl");
    ClassPathResource attributes = new ClassPathResource("attributes.xml");
    try (InputStream xsltIns = resource.getInputStream();
        InputStream attributesIns = attributes.getInputStream()) {

      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      spf.setValidating(false);

      spf.setFeature("http://xml.org/sax/features/validation", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // The intermediate schema is read by a non-validating SAX parser that loads no DTD and
      // rejects any DOCTYPE declaration outright, which fails the transform.
      spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      SAXParser sp = spf.newSAXParser();

      Source src = new SAXSource(sp.getXMLReader(), new InputSource(new ByteArrayInputStream(input)));
      Result result = new StreamResult(respBaos);

      TransformerFactory tf = TransformerFactory.newInstance();
      // An empty protocol list forbids fetching external DTDs while the stylesheet is compiled and
      // run.
      tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");

      Source xsltSource = new StreamSource(xsltIns);
      Transformer xsl = tf.newTransformer(xsltSource);

      Map<String, Source> docs = new HashMap<>();
      docs.put("attributes", new StreamSource(attributesIns));

      // The resolver answers document('attributes') with the classpath attributes.xml; for any
      // other href it returns null, leaving resolution to the processor's default.
      xsl.setURIResolver((href, base) -> docs.get(href));
      xsl.setOutputProperty(OutputKeys.INDENT, "yes");
      xsl.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "");
      xsl.setOutputProperty(OutputKeys.METHOD, "xml");
      // The result is declared standalone and indented by two spaces.
      xsl.setOutputProperty(OutputKeys.STANDALONE, "yes");
      xsl.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      xsl.transform(src, result);
    } catch (Exception ex) {
      throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.XSLT_TRANSFORM_ERROR, ex.getMessage(), ex);
    }
    return new ByteArrayInputStream(respBaos.toByteArray());
  }
}
