/*
 * Defines the qualified names used to recognise and write the elements and attributes of an XBRL
 * instance document: root and schema reference, contexts, units, fact attributes and footnote
 * links. Each constant pairs a namespace URI with a local part. QName equality compares only
 * namespace and local part, not the prefix, so names parsed from a document can be compared
 * directly against these constants.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml.enums;

import javax.xml.namespace.QName;

public class XbrlXmlTags {
	public final static QName SCHEMA_REF = new QName("http://www.xbrl.org/2003/linkbase", "schemaRef");
	/**
	 * The XLink href and type attributes are shared with the footnote locators, so
	 * FOOTNOTE_HREF_ATTR and FOOTNOTE_TYPE_ATTR below are equal to these.
	 */
	public final static QName SCHEMA_REF_HREF_ATTR = new QName("http://www.w3.org/1999/xlink", "href");
	public final static QName SCHEMA_REF_TYPE_ATTR = new QName("http://www.w3.org/1999/xlink", "type");
	public final static QName XBRL_ROOT = new QName("http://www.xbrl.org/2003/instance", "xbrl");
	/**
	 * The base attribute is in the reserved XML namespace, not the XBRL one.
	 */
	public final static QName BASE_ATTR = new QName ("http://www.w3.org/XML/1998/namespace", "base");
	//Элементы контекста
	public final static QName CONTEXT = new QName("http://www.xbrl.org/2003/instance", "context"); 
	public final static QName CONTEXT_ENTITY = new QName("http://www.xbrl.org/2003/instance", "entity");  
	public final static QName CONTEXT_IDENTIFIER = new QName("http://www.xbrl.org/2003/instance", "identifier");
	public final static QName CONTEXT_PERIOD = new QName("http://www.xbrl.org/2003/instance", "period");
	public final static QName CONTEXT_PERIOD_INSTANT = new QName("http://www.xbrl.org/2003/instance", "instant");
	public final static QName CONTEXT_PERIOD_STARTDATE = new QName("http://www.xbrl.org/2003/instance", "startDate");
	public final static QName CONTEXT_PERIOD_ENDDATE = new QName("http://www.xbrl.org/2003/instance", "endDate");
	/**
	 * The one-argument constructor gives an empty namespace, so this matches only an unprefixed
	 * scheme attribute.
	 */
	public final static QName CONTEXT_SCHEME_ATTR = new QName("scheme");
	public final static QName CONTEXT_SCENARIO = new QName("http://www.xbrl.org/2003/instance", "scenario"); 
	public final static QName CONTEXT_SEGMENT = new QName("http://www.xbrl.org/2003/instance", "segment");
	/**
	 * CONTEXT_ID_ATTR, UNIT_ID_ATTR and VALUE_FOOTNOTE_ID_ATTR are all equal to QName("id"), so
	 * which one applies depends only on the element being read.
	 */
	public final static QName CONTEXT_ID_ATTR = new QName("id");
	//Элементы единицы измерения
	public final static QName UNIT = new QName("http://www.xbrl.org/2003/instance", "unit");
	public final static QName UNIT_MEASURE = new QName("http://www.xbrl.org/2003/instance", "measure");
	public final static QName UNIT_DIVIDE = new QName("http://www.xbrl.org/2003/instance", "divide"); 
	public final static QName UNIT_NUMERATOR = new QName("http://www.xbrl.org/2003/instance", "unitNumerator");
	public final static QName UNIT_DENOMINATOR = new QName("http://www.xbrl.org/2003/instance", "unitDenominator");
	public final static QName UNIT_ID_ATTR = new QName("id");
	/**
	 * Fact attributes such as contextRef, unitRef, decimals and precision carry no namespace, as
	 * the unprefixed constructor shows.
	 */
	public final static QName VALUE_CONTEXT_REF_ATTR = new QName("contextRef");
	public final static QName VALUE_UNIT_REF_ATTR = new QName("unitRef");
	public final static QName VALUE_DECIMALS_ATTR = new QName("decimals");
	public final static QName VALUE_PRECISION_ATTR = new QName("precision");
	//Элементы для сносок
	public final static QName VALUE_FOOTNOTE_ID_ATTR = new QName("id");
	public final static QName FOOTNOTE_HREF_ATTR = new QName("http://www.w3.org/1999/xlink", "href");
	public final static QName FOOTNOTE_LINK = new QName("http://www.xbrl.org/2003/linkbase", "footnoteLink");
	public final static QName FOOTNOTE_LOC = new QName("http://www.xbrl.org/2003/linkbase", "loc");
	public final static QName FOOTNOTE = new QName("http://www.xbrl.org/2003/linkbase", "footnote");
	public final static QName FOOTNOTE_ARC = new QName("http://www.xbrl.org/2003/linkbase", "footnoteArc");
	public final static QName FOOTNOTE_TYPE_ATTR = new QName("http://www.w3.org/1999/xlink", "type");
	public final static QName FOOTNOTE_ARCROLE_ATTR = new QName("http://www.w3.org/1999/xlink", "arcrole");
	public final static QName FOOTNOTE_FROM_ATTR = new QName("http://www.w3.org/1999/xlink", "from");
	public final static QName FOOTNOTE_TO_ATTR = new QName("http://www.w3.org/1999/xlink", "to");
	/**
	 * Unlike the other arc attributes, order has no XLink namespace.
	 */
	public final static QName FOOTNOTE_ORDER_ATTR = new QName("order");
	public final static QName FOOTNOTE_LABEL_ATTR = new QName("http://www.w3.org/1999/xlink", "label");
	/**
	 * QName("", "lang") is equal to QName("lang"), so this matches only a lang attribute with no
	 * prefix.
	 */
	public final static QName FOOTNOTE_LANG_ATTR = new QName("", "lang"); //Атрибут lang без пространства имён
}
