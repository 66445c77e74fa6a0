package ru.ixravik.xbrl.converter.service.import_export;

import java.io.File;
import java.io.IOException;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderIncorrectOrderException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderNotContainFieldsException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeadersException;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvContextColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvUnitColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvValueColumns;

/**
 * Checks the header row of each CSV file in an import set before the data is read. Each check
 * throws the first header problem it finds.
 */
@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

    private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

    /**
     * Files are checked in a fixed order: contexts, units, values, then footnotes. The first
     * exception stops the rest, so only one file's problem is reported per call. Only the
     * footnotes file is optional. The other three paths go straight into new File, which throws
     * NullPointerException on null.
     */
    private void validateCsv(CsvFileSet csvFileSet) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        String contextsXmlPath=csvFileSet.getContextsPath();
        String unitsXmlPath=csvFileSet.getUnitsPath();
        String valuesXmlPath=csvFileSet.getValuesPath();
        String footnotesXmlPath=csvFileSet.getFootnotesPath();

        validateContexts(contextsXmlPath);
        validateUnits(unitsXmlPath);
        validateValues(valuesXmlPath);
        // A null footnotes path means the set has no footnotes file, so that file is skipped
        // rather than rejected.
        if(footnotesXmlPath!=null) validateFootnotes(footnotesXmlPath);
    }

    /**
     * The units header must contain the unit id and content names, and its first field must be the
     * unit id. Only the first field's position is enforced.
     */
    private void validateUnits(String unitsXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        try (CSVParser parser = CSVParser.parse(new File(unitsXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
            // The file is parsed without a header definition, so the first record is the header
            // row itself. An empty file yields no records, and get(0) then throws
            // IndexOutOfBoundsException, which is not caught here.
            CSVRecord header = parser.getRecords().get(0);
            // A header record with no fields skips every check and passes.
            if (header.size() == 0) return;
            // Presence is tested as a substring of the record's text form, not per field. A name
            // therefore counts as present if it appears anywhere in that text, including inside
            // another field's value.
            String strHeader = header.toString();
            // This test fires only when none of the expected names appear. It separates a file of
            // the wrong kind from a header that lacks a single column.
            if (!strHeader.contains(CsvUnitColumns.UNIT_ID.name) && !strHeader.contains(CsvUnitColumns.CONTENT.name)) {
                log.warn("CSV header validation error: wrong units header");
                throw new CsvValidateHeadersException(unitsXmlPath);
            }
            if (!strHeader.contains(CsvUnitColumns.UNIT_ID.name)) {
                log.warn("CSV header validation error: units header not contain field {}", CsvUnitColumns.UNIT_ID.name);
                throw new CsvValidateHeaderNotContainFieldsException(unitsXmlPath, CsvUnitColumns.UNIT_ID.name);
            }
            if (!strHeader.contains(CsvUnitColumns.CONTENT.name)) {
                log.warn("CSV header validation error: units header not contain field {}", CsvUnitColumns.CONTENT.name);
                throw new CsvValidateHeaderNotContainFieldsException(unitsXmlPath, CsvUnitColumns.CONTENT.name);
            }
            // Fewer than two fields is only logged, not thrown, so such a header passes. This can
            // happen when both names were found inside a single field.
            if (header.size() < 2) {
                log.warn("CSV header validation error: units header wrong fields count");
            } else if (!header.get(0).equals(CsvUnitColumns.UNIT_ID.name)) {
                log.warn("CSV header validation error: units header incorrect fields order");
                throw new CsvValidateHeaderIncorrectOrderException(unitsXmlPath);
            }
        } catch (IOException ex) {
            log.error("validateUnits");
        }
    }

    /**
     * The contexts header must contain all six context column names. When it has at least six
     * fields, the first six must be exactly context id, period, identifier, scheme, segment and
     * scenario.
     */
    private void validateContexts(String contextsXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        try (CSVParser parser = CSVParser.parse(new File(contextsXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
            CSVRecord header = parser.getRecords().get(0);
            if (header.size() == 0) return;
            String strHeader = header.toString();
            // This test throws the general header exception only when none of the six names
            // appear. If some appear, the checks below name the first missing one, in declared
            // column order.
            if (!strHeader.contains(CsvContextColumns.CONTEXT_ID.name)
                    && !strHeader.contains(CsvContextColumns.PERIOD.name)
                    && !strHeader.contains(CsvContextColumns.IDENTIFIER.name)
                    && !strHeader.contains(CsvContextColumns.SCHEME.name)
                    && !strHeader.contains(CsvContextColumns.SEGMENT.name)
                    && !strHeader.contains(CsvContextColumns.SCENARIO.name)) {
                log.warn("CSV header validation error: wrong contexts header");
                throw new CsvValidateHeadersException(contextsXmlPath);
            }
            if (!strHeader.contains(CsvContextColumns.CONTEXT_ID.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.CONTEXT_ID.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.CONTEXT_ID.name);
            }
            if (!strHeader.contains(CsvContextColumns.PERIOD.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.PERIOD.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.PERIOD.name);
            }
            if (!strHeader.contains(CsvContextColumns.IDENTIFIER.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.IDENTIFIER.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.IDENTIFIER.name);
            }
            if (!strHeader.contains(CsvContextColumns.SCHEME.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.SCHEME.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.SCHEME.name);
            }
            if (!strHeader.contains(CsvContextColumns.SEGMENT.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.SEGMENT.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.SEGMENT.name);
            }
            if (!strHeader.contains(CsvContextColumns.SCENARIO.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.SCENARIO.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.SCENARIO.name);
            }
            // Fewer than six fields is only logged and the header passes. Positions are compared
            // with exact equality, so a name that matched as a substring above can still fail here
            // as an order error.
            if (header.size() < 6) {
                log.warn("CSV header validation error: contexts header wrong fields count");
            } else if (!header.get(0).equals(CsvContextColumns.CONTEXT_ID.name)
                    || !header.get(1).equals(CsvContextColumns.PERIOD.name)
                    || !header.get(2).equals(CsvContextColumns.IDENTIFIER.name)
                    || !header.get(3).equals(CsvContextColumns.SCHEME.name)
                    || !header.get(4).equals(CsvContextColumns.SEGMENT.name)
                    || !header.get(5).equals(CsvContextColumns.SCENARIO.name)) {
                log.warn("CSV header validation error: contexts header incorrect fields order");
                throw new CsvValidateHeaderIncorrectOrderException(contextsXmlPath);
            }
        } catch (IOException ex) {
            log.error("validateContexts");
        }
    }

    /**
     * The values header must contain all eleven value column names. Missing names are reported one
     * at a time, in the order checked below.
     */
    private void validateValues(String valuesXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        try (CSVParser parser = CSVParser.parse(new File(valuesXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
            CSVRecord header = parser.getRecords().get(0);
            if (header.size() == 0) return;
            String strHeader = header.toString();
            // This test throws the general header exception only when none of the eleven names
            // appear anywhere in the header text.
            if (!strHeader.contains(CsvValueColumns.ELEMENT_LABEL.name)
                    && !strHeader.contains(CsvValueColumns.ELEMENT_URI.name)
                    && !strHeader.contains(CsvValueColumns.ELEMENT_NAME.name)
                    && !strHeader.contains(CsvValueColumns.VALUE.name)
                    && !strHeader.contains(CsvValueColumns.NIL.name)
                    && !strHeader.contains(CsvValueColumns.CONTEXT.name)
                    && !strHeader.contains(CsvValueColumns.UNIT.name)
                    && !strHeader.contains(CsvValueColumns.TUPLE.name)
                    && !strHeader.contains(CsvValueColumns.PRECISION.name)
                    && !strHeader.contains(CsvValueColumns.DECIMALS.name)
                    && !strHeader.contains(CsvValueColumns.LANG.name)) {
                log.warn("CSV header validation error: wrong values header");
                throw new CsvValidateHeadersException(valuesXmlPath);
            }
            if (!strHeader.contains(CsvValueColumns.ELEMENT_LABEL.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.ELEMENT_LABEL.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.ELEMENT_LABEL.name);
            }
            if (!strHeader.contains(CsvValueColumns.ELEMENT_URI.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.ELEMENT_URI.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.ELEMENT_URI.name);
            }
            if (!strHeader.contains(CsvValueColumns.ELEMENT_NAME.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.ELEMENT_NAME.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.ELEMENT_NAME.name);
            }
            if (!strHeader.contains(CsvValueColumns.VALUE.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.VALUE.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.VALUE.name);
            }
            if (!strHeader.contains(CsvValueColumns.NIL.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.NIL.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.NIL.name);
            }
            if (!strHeader.contains(CsvValueColumns.CONTEXT.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.CONTEXT.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.CONTEXT.name);
            }
            if (!strHeader.contains(CsvValueColumns.UNIT.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.UNIT.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.UNIT.name);
            }
            if (!strHeader.contains(CsvValueColumns.TUPLE.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.TUPLE.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.TUPLE.name);
            }
            if (!strHeader.contains(CsvValueColumns.PRECISION.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.PRECISION.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.PRECISION.name);
            }
            if (!strHeader.contains(CsvValueColumns.DECIMALS.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.DECIMALS.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.DECIMALS.name);
            }
            if (!strHeader.contains(CsvValueColumns.LANG.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.LANG.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.LANG.name);
            }
            // A header with fewer than six fields is only logged. For longer headers, the fields
            // are compared by position against the eleven names in order.
            if (header.size() < 6) {
                log.warn("CSV header validation error: values header wrong fields count");
            } else if (!header.get(0).equals(CsvValueColumns.ELEMENT_LABEL.name)
                    || !header.get(1).equals(CsvValueColumns.ELEMENT_URI.name)
                    || !header.get(2).equals(CsvValueColumns.ELEMENT_NAME.name)
                    || !header.get(3).equals(CsvValueColumns.VALUE.name)
                    || !header.get(4).equals(CsvValueColumns.NIL.name)
                    || !header.get(5).equals(CsvValueColumns.CONTEXT.name)
                    || !header.get(6).equals(CsvValueColumns.UNIT.name)
                    || !header.get(7).equals(CsvValueColumns.TUPLE.name)
                    || !header.get(8).equals(CsvValueColumns.PRECISION.name)
                    || !header.get(9).equals(CsvValueColumns.DECIMALS.name)
                    || !header.get(10).equals(CsvValueColumns.LANG.name)) {
                log.warn("CSV header validation error: values header incorrect fields order");
                throw new CsvValidateHeaderIncorrectOrderException(valuesXmlPath);
            }
        } catch (IOException ex) {
            log.error("validateValues");
        }
    }

}
