/*
 * XML root element TaxonomyDescriptions, binding each TaxonomyDescription child into a list;
 * Lombok generates the accessors.
 */
package ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "TaxonomyDescriptions")
public class TaxonomyDescriptions {

    /**
     * A new instance starts with an empty list rather than null.
     */
    @XmlElement(name = "TaxonomyDescription") private List<TaxonomyDescription> descriptions = new ArrayList<>();
}
