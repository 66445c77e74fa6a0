/*
 * Root wrapper that marshals a list of taxonomy descriptions as repeated TaxonomyDescription child
 * elements.
 */
package ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="TaxonomyDescriptions")
@Data
public class TaxonomyDescriptions {
    /**
     * Starts as an empty list, so an instance with no entries holds an empty list instead of null.
     */
    @XmlElement(name="TaxonomyDescription")
    private List<TaxonomyDescription> descriptions = new ArrayList<>();
}
