/**
 * Puts every JAXB type in this package into the taxonomy package namespace with qualified
 * elements, written under the tp prefix.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://xbrl.org/2016/taxonomy-package", xmlns = @XmlNs(prefix = "tp", namespaceURI = "http://xbrl.org/2016/taxonomy-package"))
package ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.data.taxonomy_package;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
