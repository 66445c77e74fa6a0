/*
 * Carries one taxonomy description entry for JAXB: the annotated fields map to XML elements, while
 * id, package version and the loaded flag stay out of the XML. The extra constructor fills an
 * entry from a stored Taxonomy and marks it loaded.
 */
package ru.ixravik.xbrl.converter.taxonomy.taxonomy_package.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;

/**
 * Lombok's no-argument constructor is needed because JAXB creates the class reflectively, and
 * declaring the other constructor removes the default one.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
public class TaxonomyDescription {
    @XmlTransient
    private Long id;
    @XmlTransient
    private String taxonomyPackageVersion;
    @XmlElement(name="Version")
    private String version;
    @XmlElement(name="DateBegin")
    private Date dateBegin;
    @XmlElement(name="DateEnd")
    private Date dateEnd;
    @XmlElement(name="DatePublic")
    private Date datePublic;
    @XmlElement(name="Comments")
    private String comments;
    @XmlElement(name="Archive")
    private String archive;
    @XmlElement(name="Actual")
    private Boolean actual;
    @XmlTransient
    private boolean loaded;

    /**
     * datePublic and actual are not copied and stay null.
     */
    public TaxonomyDescription(Taxonomy loadedTaxonomy) {
        setId(loadedTaxonomy.getId());
        setTaxonomyPackageVersion(loadedTaxonomy.getTaxonomyPackageVersion());
        setVersion(loadedTaxonomy.getDescriptionVersion());
        setLoaded(Boolean.TRUE);
        setComments(loadedTaxonomy.getDescriptionComments());
        setDateBegin(loadedTaxonomy.getDescriptionDateBegin());
        setDateEnd(loadedTaxonomy.getDescriptionDateEnd());
        setArchive(loadedTaxonomy.getFileName());
    }
}
