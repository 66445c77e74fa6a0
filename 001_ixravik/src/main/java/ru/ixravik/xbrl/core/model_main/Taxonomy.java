/*
 * JPA entity for an uploaded taxonomy file, holding its storage path, work and current flags,
 * package and description metadata, and the entry points it owns. Lombok generates the accessors,
 * equals, hashCode and toString.
 */
package ru.ixravik.xbrl.core.model_main;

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
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Data
@NoArgsConstructor
@ToString(exclude = "taxonomyEntryPoints")
public class Taxonomy {
    @Id @GeneratedValue private Long id;
    /**Имя файла таксономии*/
    private String fileName;
    /**Время загрузки файла*/
    private Date uploadTime;
    /**Путь к файлу таксономии в директории области применения*/
    private String filePath;
    /**Таксономия в работе*/
    private Boolean active;
    /**Таксономия является действующей в текущий момент*/
    private Boolean current;

    private String taxonomyPackageIdentifier;
    private String taxonomyPackageName;
    private String taxonomyPackageVersion;
    private String descriptionVersion;
    private Date descriptionDateBegin;
    private Date descriptionDateEnd;
    private Date descriptionDatePublic;
    private String descriptionComments;

    /**
     * The entry point's taxonomy field owns the link, so it must be set on each entry point;
     * removing one from this list deletes it on flush.
     */
    @JsonManagedReference
    @OneToMany(mappedBy = "taxonomy", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TaxonomyEntryPoint> taxonomyEntryPoints = new ArrayList<>();

    /**
     * Returns the first entry point whose path equals the argument, or null; every stored path
     * must be non-null.
     */
    public TaxonomyEntryPoint getEntryPointByXsdPath(String pathToXsd) {
        return this.taxonomyEntryPoints.stream().filter(ep -> ep.getPathToXsd().equals(pathToXsd)).findFirst().orElse(null);
    }

    /**
     * Shallow copy: the entry-point list and Date objects are shared with the source, so changes
     * to them show in both.
     */
    public Taxonomy(Taxonomy t) {
        id = t.id;
        fileName = t.fileName;
        uploadTime = t.uploadTime;
        filePath = t.filePath;
        active = t.active;
        current = t.current;
        taxonomyPackageIdentifier = t.taxonomyPackageIdentifier;
        taxonomyPackageName = t.taxonomyPackageName;
        taxonomyPackageVersion = t.taxonomyPackageVersion;
        descriptionVersion = t.descriptionVersion;
        descriptionDateBegin = t.descriptionDateBegin;
        descriptionDateEnd = t.descriptionDateEnd;
        descriptionDatePublic = t.descriptionDatePublic;
        descriptionComments = t.descriptionComments;
        taxonomyEntryPoints = t.taxonomyEntryPoints;
    }
}
