/**
 * Makes every JAXB element in this package namespace-qualified under the xbrldi namespace, which
 * is written with the prefix xbrldi when marshalled.
 */
@XmlSchema(namespace = "http://xbrl.org/2006/xbrldi", xmlns = @XmlNs(prefix = "xbrldi", namespaceURI = "http://xbrl.org/2006/xbrldi"), elementFormDefault = XmlNsForm.QUALIFIED)
@Deprecated
package ru.ixravik.xbrl.core.model.xbrl_content.context_scenario;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
