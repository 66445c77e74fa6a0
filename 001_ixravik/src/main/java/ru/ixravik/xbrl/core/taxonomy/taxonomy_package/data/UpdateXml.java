/*
 * JAXB-bound holder for one TaxonomyDescriptions value, read and written by field access; Lombok
 * generates its accessors, equals, hashCode and toString.
 */
package ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateXml {
    @Getter
    @Setter
    private TaxonomyDescriptions taxonomyDescriptions;
}
