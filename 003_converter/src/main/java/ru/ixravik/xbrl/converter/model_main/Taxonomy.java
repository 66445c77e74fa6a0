/*
 * Persists an uploaded taxonomy package as a JPA entity: its file name, path and upload time, an
 * active flag, the package identity and the description's version, dates and comments, with
 * accessors, equals and hashCode generated by Lombok. It owns its entry points through a list
 * whose persist, remove and orphan removal cascade from this entity. The two lookup methods scan
 * that list in order and return the first match or null.
 */
package ru.ixravik.xbrl.converter.model_main;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.Data;

@Entity
@Data
public class Taxonomy {

    @Id
    @GeneratedValue
    private Long id;

    private String fileName;

    private Date uploadTime;

    private String filePath;

    private Boolean active;

    private String taxonomyPackageIdentifier;

    private String taxonomyPackageName;

    private String taxonomyPackageVersion;

    private String descriptionVersion;

    private Date descriptionDateBegin;

    private Date descriptionDateEnd;

    private Date descriptionDatePublic;

    private String descriptionComments;

    @OneToMany(mappedBy = "taxonomy", cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonManagedReference
    private List<TaxonomyEntryPoint> taxonomyEntryPoints = new ArrayList<>();

    public TaxonomyEntryPoint getEntryPointByXsdPath(String pathToXsd) {
        return taxonomyEntryPoints.stream().filter(ep -> ep.getPathToXsd().equals(pathToXsd)).findFirst().orElse(null);
    }

    public TaxonomyEntryPoint getEntryPointByXsdPathAndNfoType(String pathToXsd, String nfoType) {
        // Both the XSD path and the nfoType must match; when several entries qualify, list order
        // decides.
        return taxonomyEntryPoints.stream().filter(ep -> (ep.getPathToXsd().equals(pathToXsd) && ep.getNfoType().equals(nfoType))).findFirst().orElse(null);
    }
}
