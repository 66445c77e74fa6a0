/*
 * Taxonomy description read from or written to XML, holding version, dates, comments, archive name
 * and an actual flag. It can also be built from a stored Taxonomy. Fields marked transient carry
 * the database id, package version and loaded flag, which stay out of the XML.
 */
package ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import ru.ixravik.xbrl.core.model_main.Taxonomy;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TaxonomyDescription {

    /**
     * Id of the stored Taxonomy; only the Taxonomy-based constructor fills it.
     */
    @XmlTransient private Long id;

    @XmlTransient private String taxonomyPackageVersion;

    @XmlElement(name = "Version") private String version;

    @XmlElement(name = "DateBegin") private Date dateBegin;

    @XmlElement(name = "DateEnd") private Date dateEnd;

    @XmlElement(name = "DatePublic") private Date datePublic;

    @XmlElement(name = "Comments") private String comments;

    @XmlElement(name = "Archive") private String archive;

    @XmlElement(name = "Actual") private Boolean actual;

    /**
     * The Taxonomy-based constructor sets this to true; the no-argument constructor leaves it at
     * false.
     */
    @XmlTransient private boolean loaded;

    /**
     * Copies fields from a stored Taxonomy; datePublic and actual are not set and stay null.
     */
    public TaxonomyDescription(Taxonomy loadedTaxonomy) {
        this.setId( loadedTaxonomy.getId() );
        this.setTaxonomyPackageVersion( loadedTaxonomy.getTaxonomyPackageVersion() );
        this.setVersion( loadedTaxonomy.getDescriptionVersion() );
        this.setLoaded( Boolean.TRUE );
        this.setComments( loadedTaxonomy.getDescriptionComments() );
        this.setDateBegin( loadedTaxonomy.getDescriptionDateBegin() );
        this.setDateEnd( loadedTaxonomy.getDescriptionDateEnd() );
        // The archive element holds the taxonomy's file name.
        this.setArchive( loadedTaxonomy.getFileName() );
    }

    /**
     * JAXB needs this no-argument constructor for unmarshalling, since declaring the other
     * constructor removes the default one.
     */
    public TaxonomyDescription() {
    }
}
