/*
 * JAXB binding for the root linkbase element of the params-rend file. It maps a single generic
 * link child element and collects every other attribute on the root into a map keyed by qualified
 * name.
 */
package ru.ixravik.xbrl.converter.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

@XmlRootElement(name="linkbase",namespace = "http://www.xbrl.org/2003/linkbase" )

public class XbrlTaxonomyParamsRend {

    // Приведенный путь актуален для Windows.
    public static final String PATH = "www.ixravik.ru\\xbrl\\ext\\params-rend.xml";

    @XmlElement( name="link", namespace = "http://xbrl.org/2008/generic")
    public XbrlTaxonomyParamsRendLink link;

    /**
     * Any root attribute not otherwise mapped is stored here, keyed by its namespace-qualified
     * name.
     */
    @XmlAnyAttribute()
    public Map<QName,String> AnyAttr = new HashMap<>();

}
