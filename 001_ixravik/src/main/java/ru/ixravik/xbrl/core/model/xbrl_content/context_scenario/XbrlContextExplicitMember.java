/*
 * Deprecated JAXB root element in the xbrldi namespace that declares no fields, so the
 * Lombok-generated equals treats any two instances as equal.
 */
package ru.ixravik.xbrl.core.model.xbrl_content.context_scenario;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@XmlRootElement(namespace = "http://xbrl.org/2006/xbrldi")
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode
@ToString
@Deprecated
public class XbrlContextExplicitMember {
    
}
