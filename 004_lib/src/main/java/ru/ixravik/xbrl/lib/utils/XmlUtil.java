package ru.ixravik.xbrl.lib.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtil {

	/**
	 * Префикс, под которым в xsd схеме повторно объявляется целевое пространство имен;
	 * XPath-выражения xs:unique ссылаются на элементы отчета через него
	 */
	private static final String XPATH_NS_PREFIX = "rep";

	public static List<Node> asList(NodeList nodeList) {
		List<Node> nodes = new ArrayList<>(nodeList.getLength());
		for (int i = 0; i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i));
		}
		return nodes;
	}

	/**
	 * @return префикс имени элемента в XPath, например "rep:"
	 */
	public static String getXPathPrefix() {
		return XPATH_NS_PREFIX + ":";
	}

	/**
	 * @return окончание имени атрибута xmlns, объявляющего этот префикс, например ":rep"
	 */
	public static String getXPathPostfix() {
		return ":" + XPATH_NS_PREFIX;
	}
}
