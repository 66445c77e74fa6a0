/**
 * JAXB qualifies the elements in this package and writes the extension namespace with the cbr-ref
 * prefix.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(prefix = "cbr-ref", namespaceURI = "http://www.ixravik.ru/xbrl/ext/cbr-ref"))
package ru.ixravik.xbrl.core.model.reference_linkbase;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
