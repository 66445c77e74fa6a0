/**
 * Binds this package's JAXB classes to the table model namespace, with elements qualified and
 * attributes unqualified.
 */
@XmlSchema(namespace = "http://xbrl.org/2014/table/model", elementFormDefault = XmlNsForm.QUALIFIED, attributeFormDefault = XmlNsForm.UNQUALIFIED)
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
