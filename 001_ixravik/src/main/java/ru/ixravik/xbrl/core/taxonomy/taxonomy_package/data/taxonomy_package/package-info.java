/**
 * Binds every JAXB type in this package to the taxonomy-package namespace with qualified elements,
 * written under the prefix tp.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://xbrl.org/2016/taxonomy-package", xmlns = @XmlNs(prefix = "tp", namespaceURI = "http://xbrl.org/2016/taxonomy-package"))
package ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data.taxonomy_package;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
