package ru.ixravik.xbrl.lib.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.exceptions.Error;
import ru.ixravik.xbrl.lib.model.xpath.Request;
import ru.ixravik.xbrl.lib.model.xsd.PeriodXpath;

public final class DataFinder {

	/**
	 * Метод ищет отчётную дату в XML-отчете; если не находит по имени тега - то пытается ее найти
	 * по имени тега в заданном пространстве имен
	 *
	 * @param nameSpaceUri пространство имен корневого узла отчета
	 * @param entryPointName имя отчета, по которому проверяется на регулярность
	 */
	public static String findOtchData(Document doc, String nameSpaceUri, String entryPointName) throws ConversionException {
		String otchData = "";
		String[] otchDataTags = {"nfo-dic_OtchDat", "nfo-dic:OtchDat", "ReportDate"};
		try {
			for (String otchD : otchDataTags) {
				var nodeList = XmlUtil.asList(doc.getElementsByTagName(otchD));
				if (nameSpaceUri!=null && !nameSpaceUri.isEmpty() && nodeList.isEmpty()) {
					nodeList = XmlUtil.asList(doc.getElementsByTagNameNS(nameSpaceUri, otchD));
				}
				for (Node node : nodeList.stream().findAny().stream().collect(Collectors.toList())) {
					Element element = (Element) node;
					otchData = element.getTextContent();
				}
				if (!otchData.isEmpty()) {
					//если отчетная дата не пустая, но при этом отчет регулярный, то преобразуем отчетную дату в нормальную,
					// уменьшив её на 1 день:
						if (isRegularReport(entryPointName)) {
							otchData = addDaysToDate(otchData, -1);
						}
					break;
				}
			}
		}
		catch (Exception ex) {
			throw new ConversionException(Error.INVALID_REP_DATE, ex.getMessage(), ex);
		}
		if (otchData.isEmpty())
			throw new ConversionException(Error.INVALID_REP_DATE, "Не обнаружена отчетная дата в отчёте", null);
		return otchData;
	}

	/**
	 * Метод ищет дату начала отчётного периода в XML-отчете; если не находит по имени тега - то пытается
	 * ее найти по имени тега в заданном пространстве имен
	 *
	 * @param nameSpaceUri пространство имен корневого узла отчета
	 * @return найденная дата или пустая строка
	 */
	public static String findNachData(Document doc, String nameSpaceUri) throws ConversionException {
		String nachData = "";
		String[] nachDataTags = {"nfo-dic_DatNachPer", "nfo-dic:DatNachPer"};
		try {
			for (String nachD : nachDataTags) {
				var nodeList = XmlUtil.asList(doc.getElementsByTagName(nachD));
				if (nameSpaceUri!=null && !nameSpaceUri.isEmpty() && nodeList.isEmpty()) {
					nodeList = XmlUtil.asList(doc.getElementsByTagNameNS(nameSpaceUri, nachD));
				}
				for (Node node : nodeList.stream().findAny().stream().collect(Collectors.toList())) {
					Element element = (Element) node;
					nachData = element.getTextContent();
				}
			}
			return nachData;
		}
		catch (Exception ex) {
			throw new ConversionException(Error.INVALID_REP_DATE, ex.getMessage(), ex);
		}
	}

	public static String addDaysToDate(String data, int days) throws ConversionException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = simpleDateFormat.parse(data);
			date.setDate(date.getDate() + days);
			return simpleDateFormat.format(date);
		}
		catch (Exception ex) {
			throw new ConversionException(Error.INVALID_REP_DATE, ex.getMessage(), ex);
		}
	}

	/**
	 * Метод ищет иерархическую связь "дочернее значение" -> "родительское значение"
	 *
	 * @param nodeAxis узел-дочернее значение
	 * @param schemaDoc документ схемы формы
	 * @return строка-родительское значение вида: <префикс><:><локальное имя
	 * перечисления>
	 */
	public static String findEnumMemberByValue(Node nodeAxis, Document schemaDoc) {
		String enumMember = null;
		String nodeName = nodeAxis.getLocalName();
		String nodeValue;
		if (nodeAxis.getAttributes().getLength() > 0 && nodeAxis.getAttributes().item(0).getLocalName().equals("Member")) {
			// раз нету значений среди дочерних узлов, то искать нужно в аттрибутах:
			nodeValue = nodeAxis.getAttributes().item(0).getNodeValue();
		} else {
			nodeValue = nodeAxis.getFirstChild().getNodeValue();
		}

		NodeList nodeList = schemaDoc.getElementsByTagName("xs:simpleType");
		for (Node node : XmlUtil.asList(nodeList).stream().filter((Node nd) -> {
			return ((Element) nd).getAttribute("name")
					.equals(nodeName + "Type");
		}).distinct().collect(Collectors.toList())) {
			Element element = (Element) node;
			nodeList = element.getElementsByTagName("xs:enumeration");
			for (Node nodeInner : XmlUtil.asList(nodeList).stream().filter((Node nd) -> {
				return ((Element) nd).getAttribute("value").equals(nodeValue);
			}).collect(Collectors.toList())) {
				Element elementInner = (Element) nodeInner;
				String id = elementInner.getAttribute("id");
				enumMember = id.substring(id.indexOf("__") + 2).replaceFirst("_", ":");
			}
		}
		return enumMember;
	}

	/**
	 * Метод ищет формулу периода отчета
	 *
	 * @param nodeConcept узел одной из двух разновидностей: xbrli:instant
	 * | xbrli:duration
	 * @param schemaDoc документ схемы формы
	 * @return строка-формула период в виде xpath-запроса
	 */
	public static PeriodXpath findPeriodFormula(Node nodeConcept, Document schemaDoc) {
		PeriodXpath periodXpath = null;
		String formula;
		String type;
		NodeList nodeList = schemaDoc.getElementsByTagName("xs:extension");
		String nodeName = nodeConcept.getLocalName();
		for (Node node : XmlUtil.asList(nodeList).stream().filter((Node nd) -> {
			return ((Element) nd).getAttribute("base").equals(nodeName + "Type");
		}).distinct().collect(Collectors.toList())) {
			Element element = (Element) node;
			String instant = "";
			String startDate = "";
			String endDate = "";
			for (Node innerNode : XmlUtil.asList(element.getElementsByTagName("xs:attribute"))) {
				Element innerElement = (Element) innerNode;
				formula = innerElement.getAttribute("fixed");
				type = innerElement.getAttribute("name");
				switch (type) {
					case "endDate":
						endDate = formula;
						break;
					case "startDate":
						startDate = formula;
						break;
					default:
						instant = formula;
						break;
				}
			}
			periodXpath = instant.isEmpty() ? new PeriodXpath(startDate, endDate) : new PeriodXpath(instant);
		}
		return periodXpath;
	}

	/**
	 * Метод ищет формулу периода отчета среди всех узлов XSD-файла
	 *
	 * @param schemaDoc документ схемы формы
	 * @return объект-запрос по периоду отчета
	 */
	public static Request findPeriodFormula(Document schemaDoc) {
		Request request = new Request();
		NodeList nodeList = schemaDoc.getElementsByTagName("xs:extension");
		for (Node node : XmlUtil.asList(nodeList).stream().filter((Node nd) -> {
			return !((Element) nd).getAttribute("base").isEmpty();
		}).distinct().collect(Collectors.toList())) {
			Element element = (Element) node;
			String instant = "";
			String startDate = "";
			String endDate = "";
			for (Node innerNode : XmlUtil.asList(element.getElementsByTagName("xs:attribute"))) {
				Element innerElement = (Element) innerNode;
				String formula = innerElement.getAttribute("fixed");
				String type = innerElement.getAttribute("name");
				switch (type) {
					case "endDate":
						endDate = formula;
						break;
					case "startDate":
						startDate = formula;
						break;
					default:
						instant = formula;
						break;
				}
			}
			PeriodXpath periodXpath = instant.isEmpty() ? new PeriodXpath(startDate, endDate) : new PeriodXpath(instant);
			List<String> formulaKeys = periodXpath.isInstant() ? List.of(periodXpath.getPeriodInstantXpath()) : List.of(periodXpath.getPeriodEndXpath(), periodXpath.getPeriodStartXpath());
			request.xpath.addAll(formulaKeys);
		}
		return request;
	}

	/**
	 * Метод ищет значение кода формы
	 *
	 * @param xsdSchema документ схемы формы
	 * @return код формы
	 */
	public static String getXsdFormCode(Document xsdSchema) {
		return ((Element) xsdSchema.getElementsByTagName("xs:element").item(0)).getAttribute("name");
	}

	/**
	 * Метод ищет значение namespace для данного типа формы, указанного в
	 * headXsd-файле
	 *
	 * @param xsdSchema headXsd-документ
	 * @return namespace в строковом представлении
	 */
	public static String getXsdNamespace(Document xsdSchema) {
		return xsdSchema.getDocumentElement().getAttribute("targetNamespace");
	}

	/**
	 * Метод проверяет, установлено ли значение "qualified" для аттрибута
	 * elementFormDefault в XSD-файле
	 *
	 * @param xsdSchema headXsd-документ
	 * @return true - если "qualified", иначе false
	 */
	public static boolean isElementQualified(Document xsdSchema) {
		String elementFormQualified = xsdSchema.getDocumentElement().getAttribute("elementFormDefault");
		return elementFormQualified.equals("qualified");
	}

	/**
	 * Метод ищет все узлы элементов, имена которых соответствуют данному
	 * @param xbrlElementName название элемента для поиска в схеме
	 * @param xsdSchema документ схемы формы
	 * @return список найденых узлов
	 */
	public static List<Element> searchElementsInSchema(String xbrlElementName, Document xsdSchema) {
		NodeList nodeList = xsdSchema.getElementsByTagName("xs:element");
		List<Element> elements = new ArrayList<>();
		for (Node node : XmlUtil.asList(nodeList).stream().filter((Node nd) -> {
			return ((Element) nd).getAttribute("name").equals(xbrlElementName.replaceFirst(":", "_"))
					|| (xbrlElementName.indexOf("__") > 0 && ((Element) nd).getAttribute("name").equals(xbrlElementName.replaceFirst(":", "_").substring(0, xbrlElementName.indexOf("__"))));
		}).collect(Collectors.toList())) {
			Element element = (Element) node;
			elements.add(element);
		}
		return elements;
	}

	/**
	 * Метод ищет значение дочернего атрибута в xsd по заданным параметрам
	 *
	 * @param name для поиска
	 * @param value для поиска
	 * @param xsdSchema документ схемы формы
	 * @return значение атрибута (value) дочернего узла (xs:enumeration),
	 * родительским для которого является узел (xs:simpleType), у которого атрибут
	 * name соответствует параметру name
	 */
	public static String findEnumMemberById(String name, String value, Document xsdSchema) {
		String enumMember = null;
		String nodeName = name;
		String nodeValue = name + "Type__" + value.replaceFirst(":", "_");
		NodeList nodeList = xsdSchema.getElementsByTagName("xs:simpleType");
		for (Node node : XmlUtil.asList(nodeList).stream().filter((Node nd) -> {
			return ((Element) nd).getAttribute("name").equals(nodeName + "Type");
		}).distinct().collect(Collectors.toList())) {
			Element element = (Element) node;
			nodeList = element.getElementsByTagName("xs:enumeration");
			for (Node nodeInner : XmlUtil.asList(nodeList).stream().filter((Node nd) -> {
				return ((Element) nd).getAttribute("id").equals(nodeValue);
			}).collect(Collectors.toList())) {
				Element elementInner = (Element) nodeInner;
				enumMember = elementInner.getAttribute("value");
			}
		}
		return enumMember;
	}

	public static String getEntryPointFromXsd(Document xsdSchema) {
		Optional<String> epFromXsd = XmlUtil.asList(xsdSchema.getElementsByTagName("xs:attribute")).stream()
				.filter(node -> ((Element) node).getAttribute("name").equals("EntryPoint"))
				.findFirst()
				.map(node -> ((Element) node).getAttribute("fixed"));
		return epFromXsd.orElseGet(() -> xsdSchema.getDocumentElement().getAttribute("targetNamespace") + ".xsd");
	}

	/**
	 * Метод ищет в заданном имени отчета ( {$entryPointName} ) ключевые слова по которым определяется регулярный ли отчет или нет
	 * @param entryPointName
	 */
	public static boolean isRegularReport(String entryPointName){
		if (entryPointName.isEmpty()) return true;
		Pattern pattern = Pattern.compile("^.+_((nonreg)|(r_r)|(nr)|(ned)|(w))[_.].+$");
		Matcher matcher = pattern.matcher(entryPointName);
		return !matcher.matches();
	}

	public static String createCommentMarkText() {
		Properties props = new Properties();
		String version="unknown";
		try (var propsStream = DataFinder.class.getResourceAsStream("/application.properties")) {
			props.load(propsStream);
			version = props.getProperty("version");
		} catch (Exception ex) {
			throw new RuntimeException("Не найден файл настроек application.properties");
		}
		final LocalDateTime dateTime = LocalDateTime.now();
		return "<!--UASD version=" + version + " Creation date=" + dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "-->";
	}
}
