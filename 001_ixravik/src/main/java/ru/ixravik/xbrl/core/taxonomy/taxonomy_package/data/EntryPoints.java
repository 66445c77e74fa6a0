/*
 * JAXB binding, with field access, that collects each repeated EntryPoint child element into a
 * list; Lombok generates its accessors.
 */
package ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class EntryPoints {

    @XmlElement(name = "EntryPoint") private List<EntryPoint> entryPoints;
}
