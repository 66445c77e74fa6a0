/*
 * JPA entity for one uploaded XBRL report. It holds the file name, path and upload time, child
 * collections of roles, formulas, presentation concepts and validation events, an optional link to
 * a package, and gzipped blobs. Each child list is owned by the child's xbrlReport field through
 * mappedBy, with cascade ALL and orphan removal, so dropping an element from a list deletes its
 * row on flush. Roles load eagerly and the other lists lazily, so callers run initAllLazy inside
 * an open session before using a detached instance.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.GzipUtils;

/**
 * Equality uses id, fileName, uploadTime, filePath and the four blobs; Lombok compares the arrays
 * by content. Since id is included, the hash changes once persisting assigns an id.
 */
@Data
@ToString(exclude = {"xbrlReportRoles", "xbrlReportFormulaList", "xbrlReportConceptList", "xbrlReportValidationEvents"})
@EqualsAndHashCode(exclude = {"xbrlReportRoles", "xbrlReportFormulaList", "xbrlReportConceptList", "xbrlPackage", "xbrlReportValidationEvents"})
@Entity
@Table(indexes = {
        @Index(name="idx_filename", columnList = "fileName")
})
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler"})
public class XbrlReport {

    private static final Logger log = LoggerFactory.getLogger(XbrlReport.class);

    @XmlTransient
    @Id
    @GeneratedValue
    private Long id;

    private String fileName;

    @XmlTransient
    private Date uploadTime;

    private String filePath;

    // Loaded together with the report, so initAllLazy touches it only to keep the calls uniform.
    @JsonManagedReference
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @XmlTransient
    private List<XbrlReportRole> xbrlReportRoles = new ArrayList<>();

    @JsonManagedReference
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @XmlTransient
    private List<XbrlFormula> xbrlReportFormulaList = new ArrayList<>();

    @JsonManagedReference
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @XmlTransient
    private List<PresentationConcept> xbrlReportConceptList = new ArrayList<>();

    // This side holds the package_id foreign key; as a back reference it is left out of JSON
    // output.
    @OneToOne
    @JsonBackReference
    @JoinColumn(name = "package_id")
    @XmlTransient
    private XbrlPackage xbrlPackage;

    // JsonIgnore overrides the managed reference, so validation events never appear in JSON.
    @JsonManagedReference
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @XmlTransient
    @JsonIgnore
    private List<XbrlReportValidationEvent> xbrlReportValidationEvents = new ArrayList<>();

    @Lob
    @JsonIgnore
    private byte[] dimXml;//Сжатое содержимое файла dim.xml, полученного из Arelle

    @Lob
    @JsonIgnore
    private byte[] preXml;//Сжатое содержимое файла pre.xml, полученного из Arelle

    @Lob
    @JsonIgnore
    private byte[] dimensionsDefaultJsonGzipped;

    @Lob
    @JsonIgnore
    private byte[] enumerationsJsonGzipped;

    public XbrlReport() {

    }

    // Builds an instance carrying only an id, with every other field left at its default.
    public XbrlReport(Long id) {
        this.id = id;
    }

    // Calling size() makes Hibernate load each lazy list, which avoids a
    // LazyInitializationException later. It must run while the session is open. Only the
    // validation list is null-checked; the other lists must not have been set to null.
    public void initAllLazy() {
        if (xbrlReportValidationEvents != null) {
            xbrlReportValidationEvents.size();
        }
        xbrlReportRoles.size();
        xbrlReportConceptList.size();
        xbrlReportFormulaList.size();
    }

    // Reads both Arelle outputs and gzips them into the blob fields. An IOException is logged and
    // rethrown as UncheckedIOException. Both blobs are replaced only after both files were read,
    // so on failure both keep their old values.
    public void storeArelleFiles(String prePath, String dimPath) {
        Date startTime = new Date();
        try {
            String preString = FileUtils.readTextFile(prePath);
            byte[] preGzipped = GzipUtils.compressString(preString);

            String dimString = FileUtils.readTextFile(dimPath);
            byte[] dimGzipped = GzipUtils.compressString(dimString);
            setPreXml(preGzipped);
            setDimXml(dimGzipped);
            // Elapsed time is the gap in milliseconds between two Date snapshots and covers
            // reading and compressing both files.
            log.info("Compress pre.xml and dim.xml completed in " + (new Date().getTime()-startTime.getTime()) + " msec");
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UncheckedIOException(e);
        }
    }
}
