/*
 * Holds one TaxonomyDescriptions block; with field access, JAXB binds the field directly rather
 * than through getters.
 */
package ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class UpdateXml {
    private TaxonomyDescriptions taxonomyDescriptions;
}
