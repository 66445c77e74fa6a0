package ru.ixravik.xbrl.converter.service.import_export;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderIncorrectOrderException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderNotContainFieldsException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeadersException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.validation.PositionInfo;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvFootnoteColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.XbrlXmlParser;

@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

  private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

  @Autowired
  private XbrlReportService xbrlReportService;

  @Autowired
  private ConfigProperties configProperties;

  @Override
  @Transactional("cacheTransactionManager")
  public XbrlParserStatistics importXml(Long xbrlReportId, String xbrlFullPath, Boolean isOverwriteData, Boolean isCreateLog, Boolean isRepairTagselectors, EventLog.EventLogType eventLogType)
              throws IOException, XbrlImportException, NotFoundException, XbrlExportException, IncompatibleSchemaRefException {
    // The stream stays open until the refresh finishes and is closed on every exit path, including
    // exceptions.
    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(xbrlFullPath)))
    {
      XbrlParserStatistics statistics = this.importXml(xbrlReportId, inputStream, isOverwriteData, isCreateLog, isRepairTagselectors, eventLogType, xbrlFullPath);

      // The cancel check runs after parsing and before the refresh, so a canceled import never
      // refreshes the stored XML.
      if(xbrlReportService.isLastActionCanceled())
        cancelImport();

      // The report is reloaded after parsing so the refresh sees the data the import just wrote.
      XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);

      refreshInternalXbrlXml(xbrlReport);

      return statistics;
    }
    catch (RefreshInternalXbrlException e)
    {
      // A refresh failure is reported as an import failure. The original exception is not passed
      // on as the cause.
      throw new XbrlImportException();
    }
  }

  /**
   * XBRL XML file check
   * @param xbrlFullPath XBRL XML file full path
   * @param expectedSchema Expected schema
   * @return false if the file has no entry point, true otherwise
   */
  @Override
  @Transactional(value = "cacheTransactionManager", readOnly = true)
  public boolean checkEntryPoint(String xbrlFullPath, String expectedSchema)
  {
    try(InputStream inputStream = new BufferedInputStream(new FileInputStream(xbrlFullPath)))
    {
      // The handlers do nothing because this check needs only the entry point. Contexts, values,
      // units and footnotes are discarded.
      XbrlXmlParser parser = new XbrlXmlParser(configProperties.getXbrl(), inputStream, expectedSchema, xbrlFullPath) {
        @Override
        public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {}
        @Override
        public void processXbrlValue(String contextId, String unitId, XbrlValue data, String fileName, PositionInfo positionInfo) throws NotFoundException {}
        @Override
        public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {}
        @Override
        public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {}
      };

      String entryPoint = parser.getEntryPoint();
      // A blank or null entry point is routed to the same false result as an incompatible schema
      // reference.
      if(StringUtils.isBlank(entryPoint))
        throw new IncompatibleSchemaRefException();
    } catch (IncompatibleSchemaRefException e) {
      return false;
    } catch (FileNotFoundException e) {
      log.error(ExceptionUtils.getStackTrace(e));
    } catch (IOException e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }

    // Reached both for a non-blank entry point and after a missing or unreadable file was logged,
    // so I/O failures also yield true.
    return true;
  }

  // Checks the header row of a footnotes CSV file: required fields and their order.
  private void validateFootnotes(String footnotesXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
    // Parsed without a header definition so that the first row comes back as an ordinary record
    // holding the raw column names.
    try (CSVParser parser = CSVParser.parse(new File(footnotesXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
      // All rows are read only to take the first one. An empty file has no record at index 0, so
      // get(0) throws IndexOutOfBoundsException, and the IOException handler does not catch it.
      CSVRecord header = parser.getRecords().get(0);
      // A header row with no cells skips all checks.
      if (header.size() != 0) {
        String record = header.toString();
        // This branch is taken only when the header contains none of the eleven column names. Each
        // test is a substring match on the record's text form, not an exact cell match.
        if (!record.contains(CsvFootnoteColumns.FOOTNOTE_ID.name) && !record.contains(CsvFootnoteColumns.CONTENT.name) &&
                !record.contains(CsvFootnoteColumns.LANGUAGE.name) && !record.contains(CsvFootnoteColumns.EXTENDED_LINK_ROLE.name) &&
                !record.contains(CsvFootnoteColumns.LOCATOR_ROLE.name) && !record.contains(CsvFootnoteColumns.ELEMENT_URI.name) &&
                !record.contains(CsvFootnoteColumns.ELEMENT_NAME.name) && !record.contains(CsvFootnoteColumns.VALUE.name) &&
                !record.contains(CsvFootnoteColumns.CONTEXT.name) && !record.contains(CsvFootnoteColumns.UNIT.name) &&
                !record.contains(CsvFootnoteColumns.TUPLE.name)) {
          log.warn("CSV header validation error: wrong footnotes header");
          throw new CsvValidateHeadersException(footnotesXmlPath);
        } else {
          // Once at least one name is present, each required name is checked in column order. The
          // first missing one is reported.
          if (!record.contains(CsvFootnoteColumns.FOOTNOTE_ID.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.FOOTNOTE_ID.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.FOOTNOTE_ID.name);
          }

          if (!record.contains(CsvFootnoteColumns.CONTENT.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.CONTENT.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.CONTENT.name);
          }

          if (!record.contains(CsvFootnoteColumns.LANGUAGE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.LANGUAGE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.LANGUAGE.name);
          }

          if (!record.contains(CsvFootnoteColumns.EXTENDED_LINK_ROLE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.EXTENDED_LINK_ROLE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.EXTENDED_LINK_ROLE.name);
          }

          if (!record.contains(CsvFootnoteColumns.LOCATOR_ROLE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.LOCATOR_ROLE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.LOCATOR_ROLE.name);
          }

          if (!record.contains(CsvFootnoteColumns.ELEMENT_URI.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.ELEMENT_URI.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.ELEMENT_URI.name);
          }

          if (!record.contains(CsvFootnoteColumns.ELEMENT_NAME.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.ELEMENT_NAME.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.ELEMENT_NAME.name);
          }

          if (!record.contains(CsvFootnoteColumns.VALUE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.VALUE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.VALUE.name);
          }

          if (!record.contains(CsvFootnoteColumns.CONTEXT.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.CONTEXT.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.CONTEXT.name);
          }

          if (!record.contains(CsvFootnoteColumns.UNIT.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.UNIT.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.UNIT.name);
          }

          if (!record.contains(CsvFootnoteColumns.TUPLE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field ", CsvFootnoteColumns.TUPLE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.TUPLE.name);
          }

          // A header with fewer than nine cells only logs a warning and passes without any order
          // check. A wider header goes on to the positional check.
          if (header.size() < 9) {
            log.warn("CSV header validation error: footnotes header wrong fields count");
          } else if (!header.get(0).equals(CsvFootnoteColumns.FOOTNOTE_ID.name) || !header.get(1).equals(CsvFootnoteColumns.CONTENT.name) ||
                  !header.get(2).equals(CsvFootnoteColumns.LANGUAGE.name) || !header.get(3).equals(CsvFootnoteColumns.EXTENDED_LINK_ROLE.name) ||
                  !header.get(4).equals(CsvFootnoteColumns.LOCATOR_ROLE.name) || !header.get(5).equals(CsvFootnoteColumns.ELEMENT_URI.name) ||
                  !header.get(6).equals(CsvFootnoteColumns.ELEMENT_NAME.name) || !header.get(7).equals(CsvFootnoteColumns.VALUE.name) ||
                  !header.get(8).equals(CsvFootnoteColumns.CONTEXT.name) || !header.get(9).equals(CsvFootnoteColumns.UNIT.name) ||
                  !header.get(10).equals(CsvFootnoteColumns.TUPLE.name)) {
            log.warn("CSV header validation error: footnotes header incorrect fields order");
            throw new CsvValidateHeaderIncorrectOrderException(footnotesXmlPath);
          }
        }
      }
    } catch (IOException ex) {
      // An unreadable file is logged without its stack trace and the method returns normally, so
      // the caller goes on as if the header were valid.
      log.error("validateFootnotes");
    }
  }

}
