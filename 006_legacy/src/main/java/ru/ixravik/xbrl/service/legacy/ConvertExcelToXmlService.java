/*
 * Reads an .xlsx workbook with Apache POI and writes an XBRL instance document built as a DOM
 * tree. convert(InputStream, OutputStream) first loads three things inside one try-with-resources
 * block: context rows from the "Context" sheet, fact rows from "Raw4", and a report date from a
 * fixed cell. The workbook is therefore closed before any XML is built. Rows travel as maps from
 * zero-based row ordinal to fixed-width string lists, and empty or unsupported cells become "".
 * Facts reach their contexts only through matching id strings.
 */
package ru.ixravik.xbrl.service.legacy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Kept as one shared instance reached through getInstance; the private constructor blocks direct
 * creation.
 */
public class ConvertExcelToXmlService {

	private static final Logger log = LoggerFactory.getLogger(ConvertExcelToXmlService.class);

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static ConvertExcelToXmlService instance = null;

	/**
	 * Shared by readContexts and readReportDate to turn plain numbers into text without exponent
	 * notation.
	 */
	private final DataFormatter dataFormatter;

	private ConvertExcelToXmlService() {
		this.dataFormatter = new DataFormatter();
	}

	/**
	 * Each call sets the cached-formula-value flag on the shared formatter again, including calls
	 * that return an instance that already exists.
	 */
	public static ConvertExcelToXmlService getInstance() {
		if (instance == null) {
			instance = new ConvertExcelToXmlService();
		}
		instance.dataFormatter.setUseCachedValuesForFormulaCells(true);
		return instance;
	}

	/**
	 * The target file is created or truncated before the workbook is read, and both streams are
	 * closed on return or on any exception.
	 */
	public LocalDate convert(String sourcePath, String targetPath)
			throws IOException, ParserConfigurationException, TransformerException {
		try (FileInputStream source = new FileInputStream(sourcePath);
				FileOutputStream output = new FileOutputStream(targetPath))
		{
			return convert(source, output);
		}
	}

	/**
	 * Returns the report date from readReportDate, which is one day past the cell value, so
	 * callers get a different date than the one written in the sheet.
	 */
	public LocalDate convert(InputStream source, OutputStream out)
			throws IOException, ParserConfigurationException, TransformerException {
		Map<Integer, List<String>> contexts;
		Map<Integer, List<String>> facts;
		LocalDate reportDate;

		// All three reads must finish before the workbook closes, because cell access needs the
		// open workbook.
		try (Workbook workbook = new XSSFWorkbook(source)) {
			contexts = readContexts(workbook);
			facts = readFacts(workbook);
			reportDate = readReportDate(workbook);
		}

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		// Order matters in the output: the schema reference comes first, then every context, then
		// the units, then the facts.
		Element xbrl = createXbrlElement(doc);
		createLink(doc, xbrl);
		createContexts(doc, xbrl, contexts);
		createUnits(doc, xbrl);
		createFacts(doc, xbrl, facts);

		// Write the document to the output stream
		writeXml(doc, out);
		return reportDate;
	}

	/**
	 * Needs a sheet named "Context". Each row becomes exactly 12 strings for columns A to L, so
	 * createContexts can index up to 11 without a bounds check. Keys count only the rows the sheet
	 * iterator returns, so absent rows in between do not leave gaps.
	 */
	private Map<Integer, List<String>> readContexts(Workbook workbook) {
		Sheet sheet = workbook.getSheet("Context");
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		Map<Integer, List<String>> data = new HashMap<>();
		int i = 0;
		for (Row row : sheet) {
			data.put(i, new ArrayList<>());
			// Missing cells are padded with "" so the list width stays fixed at 12.
			for (int k = 0; k < 12; k++) {
				Cell cell = row.getCell(k);
				if (cell == null) {
					data.get(i).add("");
				} else {
					// A blank cell evaluates to null. Replacing it with a string CellValue sends
					// it to the STRING branch, where a blank cell yields empty text. The evaluated
					// type only picks the branch; the text itself is read from the cell.
					CellValue cellValue = evaluator.evaluate(cell);
					if (cellValue == null) {
						cellValue = new CellValue("");
					}
					// Boolean and error results fall to the default branch and become "".
					switch (cellValue.getCellType()) {
						case STRING:
							data.get(i).add(cell.getStringCellValue());
							break;
						case NUMERIC:
							// Date-formatted numbers are written as ISO text using the JVM default
							// time zone.
							if (DateUtil.isCellDateFormatted(cell)) {
								// Если ячейка содержит дату
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								Date date = cell.getDateCellValue();
								String val = df.format(date);
								data.get(i).add(val);
							} else {
								// Если ячейка содержит число
								data.get(i).add(dataFormatter.formatRawCellContents(cell.getNumericCellValue(), 0, "#", true));
							}
							break;
						default:
							data.get(i).add("");
							break;
					}
				}
			}
			i++;
		}
		return data;
	}

	/**
	 * Same layout rules as readContexts, but reads 9 columns (A to I) from "Raw4". Plain numbers
	 * keep their fraction: 1500.0 becomes "1500", 0.10 becomes "0.1" and 0.0 becomes "0". The "0"
	 * case lets processDataRow drop zero facts.
	 */
	private Map<Integer, List<String>> readFacts(Workbook workbook) {
		Sheet sheet = workbook.getSheet("Raw4");
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		Map<Integer, List<String>> data = new HashMap<>();
		int i = 0;
		for (Row row : sheet) {
			data.put(i, new ArrayList<>());
			for (int k = 0; k < 9; k++) {
				Cell cell = row.getCell(k);
				if (cell == null) {
					data.get(i).add("");
				} else {
					CellValue cellValue = evaluator.evaluate(cell);
					if (cellValue == null) {
						cellValue = new CellValue("");
					}
					switch (cellValue.getCellType()) {
						case STRING:
							data.get(i).add(cell.getStringCellValue());
							break;
						case NUMERIC:
							// The date branch matches readContexts, so a date cell in a value
							// column produces ISO date text rather than a number.
							if (DateUtil.isCellDateFormatted(cell)) {
								// Если ячейка содержит дату
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								Date date = cell.getDateCellValue();
								String val = df.format(date);
								data.get(i).add(val);
							} else {
								// Если ячейка содержит число
								data.get(i).add(BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString());
							}
							break;
						default:
							data.get(i).add("");
							break;
					}
				}
			}
			i++;
		}
		return data;
	}

	/**
	 * Reads cell C5 of the named management-data sheet. The sheet, the row and the cell must
	 * exist. The text must parse as yyyy-MM-dd, or LocalDate.parse throws.
	 */
	private LocalDate readReportDate(Workbook workbook) {
		Sheet sheet = workbook.getSheet("Управленческие данные 1");
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		Row row = sheet.getRow(4);
		Cell cell = row.getCell(2);
		CellValue cellValue = evaluator.evaluate(cell);
		String data;
		if (cellValue == null) {
			cellValue = new CellValue("");
		}
		// Uses the same branch logic as the row readers, but yields a single string.
		switch (cellValue.getCellType()) {
            case STRING:
                data = cell.getStringCellValue();
                break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // Если ячейка содержит дату
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = cell.getDateCellValue();
                    data = df.format(date);
                } else {
                    // Если ячейка содержит число
                    data = dataFormatter.formatRawCellContents(cell.getNumericCellValue(), 0, "#", true);
                }
                break;
            default:
                data = "";
                break;
        }
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		formatter = formatter.withLocale( new Locale( "ru" ) );
		LocalDate date = LocalDate.parse(data, formatter);
		// Shifts the date forward one day, so a cell holding the last day of a month returns the
		// first day of the next month.
		return date.plusDays(1);
	}
	/**
	 * Accepts "-250.75" and "1500", but rejects "1,5", "1E3" and ".5". readFacts writes numbers in
	 * plain notation so that they pass this check.
	 */
	public static boolean isNumeric(String str) {
		// Регулярное выражение для чисел (целых и дробных)
		return str.matches("-?\\d+(\\.\\d+)?");  // Поддерживает как отрицательные, так и положительные числа
	}

	/**
	 * Namespaces are declared as plain xmlns attributes, and all elements are created without
	 * namespace awareness. Prefixed names such as "link:schemaRef" are therefore serialized
	 * exactly as written.
	 */
	private Element createXbrlElement(Document doc) {
		Element xbrl = doc.createElement("xbrl");
		doc.appendChild(xbrl);
		xbrl.setAttribute("xmlns:lk-dic", "http://www.ixravik.ru/xbrl/nso/lk/dic");
		xbrl.setAttribute("xmlns:link", "http://www.xbrl.org/2003/linkbase");
		xbrl.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		xbrl.setAttribute("xmlns:iso4217", "http://www.xbrl.org/2003/iso4217");
		xbrl.setAttribute("xmlns:mem-int", "http://www.ixravik.ru/xbrl/udr/dom/mem-int");
		xbrl.setAttribute("xmlns:xbrldi", "http://xbrl.org/2006/xbrldi");
		xbrl.setAttribute("xmlns:dim-int", "http://www.ixravik.ru/xbrl/udr/dim/dim-int");
		xbrl.setAttribute("xmlns:nfo-dic", "http://www.ixravik.ru/xbrl/nso/nfo/dic");
		xbrl.setAttribute("xmlns", "http://www.xbrl.org/2003/instance");

		return xbrl;
	}

	/**
	 * Adds the schemaRef element that points the instance at its taxonomy entry schema.
	 */
	private void createLink(Document doc, Element xbrl) {
		Element link = doc.createElement("link:schemaRef");
		xbrl.appendChild(link);
		link.setAttribute("xlink:type", "simple");
		link.setAttribute("xlink:href", "http://www.ixravik.ru/xbrl/nso/lk/rep/2024-12-20/ep/ep_anketa_lk_konsolid_q_y.xsd");
	}

	private void createContexts(Document doc, Element xbrl, Map<Integer, List<String>> data) {
		for (int i = 0; i < data.size(); i++) {
			List<String> row = data.get(i);
			// Relies on every row having 12 entries, which readContexts guarantees.
			if ((i >= 2) && !row.get(2).isEmpty()) {
				Element context = doc.createElement("context");
				xbrl.appendChild(context);
				String contextId = row.get(2);
				context.setAttribute("id", row.get(2));

				Element entity = doc.createElement("entity");
				context.appendChild(entity);

				Element identifier = doc.createElement("identifier");
				entity.appendChild(identifier);
				identifier.setAttribute("scheme", row.get(4));
				identifier.setTextContent(row.get(3));

				Element period = doc.createElement("period");
				context.appendChild(period);

				if (!row.get(5).isEmpty()) {
					Element instant = doc.createElement("instant");
					period.appendChild(instant);
					instant.setTextContent(row.get(5));
				}

				if (!row.get(6).isEmpty()) {
					Element startDate = doc.createElement("startDate");
					period.appendChild(startDate);
					startDate.setTextContent(row.get(6));
				}

				if (!row.get(7).isEmpty()) {
					Element endDate = doc.createElement("endDate");
					period.appendChild(endDate);
					endDate.setTextContent(row.get(7));
				}

				if (!row.get(9).isEmpty() || !row.get(10).isEmpty()) {
					Element scenario = doc.createElement("scenario");
					context.appendChild(scenario);

					if (!row.get(8).isEmpty()) {
						Element typedMember = doc.createElement("xbrldi:typedMember");
						scenario.appendChild(typedMember);
						typedMember.setAttribute("dimension", row.get(8));

						if (!row.get(9).isEmpty()) {
							Element strokiTypedname = doc.createElement("dim-int:ID_strokiTypedname");
							typedMember.appendChild(strokiTypedname);
							strokiTypedname.setTextContent(row.get(9));
						}
					}

					boolean flag = false;
					// Merges the following rows that share the same id into one scenario and
					// advances i past them. For example, if rows 5 and 6 both hold id "C1", the
					// members from both rows go into one context, and the outer loop continues at
					// row 7.
					do {
						row = data.get(i);
						if (!(row.get(10).isEmpty() && row.get(11).isEmpty())) {
							createExplicitMember(doc, scenario, row);
						}
						// Проверяем следующую строку
						if (i + 1 < data.size() && data.get(i + 1).get(2).equals(contextId)) {
							i++; // Переходим к следующей строке, так как она продолжает контекст
							flag = true;
						} else {
							flag = false;
						}
					} while (flag);
				}
			}
		}
	}

	/**
	 * Called only when column K or L is non-empty. Either the text or the dimension attribute may
	 * still be absent.
	 */
	private void createExplicitMember(Document doc, Element scenario, List<String> row) {
		Element explicitMember = doc.createElement("xbrldi:explicitMember");
		scenario.appendChild(explicitMember);

		if (!row.get(10).isEmpty()) {
			explicitMember.setTextContent(row.get(10));
		}

		if (!row.get(11).isEmpty()) {
			explicitMember.setAttribute("dimension", row.get(11));
		}
	}

	/**
	 * Declares the "RUB" unit, which numeric facts reference through unitRef, and a "pure" unit
	 * with id "Decimal".
	 */
	private void createUnits(Document doc, Element xbrl) {
		Element unit = doc.createElement("unit");
		xbrl.appendChild(unit);
		unit.setAttribute("id", "RUB");
		Element measure = doc.createElement("measure");
		unit.appendChild(measure);
		measure.setTextContent("iso4217:RUB");

		Element unit2 = doc.createElement("unit");
		xbrl.appendChild(unit2);
		unit2.setAttribute("id", "Decimal");
		Element measure2 = doc.createElement("measure");
		unit2.appendChild(measure2);
		measure2.setTextContent("pure");
	}

	/**
	 * Each data row from index 2 on with a tag name in column G yields up to two facts. The value
	 * in C goes with the context id in H, and the value in D goes with the context id in I.
	 */
	private void createFacts(Document doc, Element xbrl, Map<Integer, List<String>> data) {
		for (int i = 0; i < data.size(); i++) {
			List<String> row = data.get(i);
			if ((i >= 2) && !row.get(6).isEmpty()) {
				processDataRow(doc, xbrl, row, 2, 7, 6); // Столбец C -> Столбец H (индекс 7)
				processDataRow(doc, xbrl, row, 3, 8, 6); // Столбец D -> Столбец I (индекс 8)
			}
		}
	}

	/**
	 * Skips values that are empty or exactly "0". Numeric values get decimals="2" and
	 * unitRef="RUB", except for the three listed tags, which stay unitless even when numeric. The
	 * tag name is used as the element name as-is, so it must be a valid XML name.
	 */
	private void processDataRow(Document doc, Element element, List<String> row, int cColumnIndex, int dColumnIndex, int tagNameColumnIndex) {
		// Проверка значений в соответствующих столбцах
		if (!row.get(cColumnIndex).isEmpty() && !row.get(cColumnIndex).equals("0")) {
			Element tag = doc.createElement(row.get(tagNameColumnIndex)); // Создание тега на основе значения в имени столбца
			element.appendChild(tag);
			tag.setAttribute("contextRef", row.get(dColumnIndex)); // Установка идентификатора контекста
			tag.setTextContent(row.get(cColumnIndex)); // Установка значения тега

			// Добавляем единицы измерения, если необходимо
			if (isNumeric(row.get(cColumnIndex)) && !(row.get(tagNameColumnIndex).equals("lk-dic:OGRNVGruppe")
					|| row.get(tagNameColumnIndex).equals("lk-dic:SokrNaimVGruppe")
					|| row.get(tagNameColumnIndex).equals("lk-dic:Poyasneniya"))) {
				tag.setAttribute("decimals", "2");
				tag.setAttribute("unitRef", "RUB");
			}
		}
	}

	/**
	 * Uses an identity transform with indentation turned on, so the DOM is serialized unchanged
	 * apart from whitespace.
	 */
	private static void writeXml(Document doc, OutputStream output) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(output);
		transformer.transform(source, result);
	}
}
