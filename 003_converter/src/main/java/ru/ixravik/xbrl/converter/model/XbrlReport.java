/*
 * JPA entity for an uploaded report file, indexed by file name, that owns its roles, formulas,
 * presentation concepts and validation events through cascading one-to-many lists, and links to a
 * package through a package_id column. Only the roles load eagerly. initAllLazy loads the lazy
 * lists on demand, and prepareForJson strips child data and back references before JSON output.
 * storeArelleFiles reads two text files, gzips them and keeps them as LOB byte arrays, which JSON
 * output skips.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.utils.GzipUtils;

/**
 * Equality and hash code use only id, so two unsaved reports whose ids are both null compare
 * equal.
 */
@Entity
@Table(indexes = {
        @Index(name = "idx_filename", columnList = "fileName")
})
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = {"xbrlReportRoles", "xbrlReportFormulaList", "xbrlReportConceptList", "xbrlReportValidationEvents"})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class XbrlReport {

    private static final Logger log = LoggerFactory.getLogger(XbrlReport.class);

    @Id @GeneratedValue @XmlTransient
    private Long id;

    private String fileName;

    @XmlTransient
    private Date uploadTime;

    private String filePath;


    // Eager, unlike the other child lists, so roles are available even after the loading session
    // has closed.
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonManagedReference
    @XmlTransient
    private List<XbrlReportRole> xbrlReportRoles = new ArrayList<>();

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonManagedReference
    @XmlTransient
    private List<XbrlFormula> xbrlReportFormulaList = new ArrayList<>();

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonManagedReference
    @XmlTransient
    private List<PresentationConcept> xbrlReportConceptList = new ArrayList<>();

    // Owning side of the package link, held in the package_id column; as the JSON back reference,
    // it is left out when the report is serialized.
    @OneToOne
    @JoinColumn(name = "package_id")
    @JsonBackReference
    @XmlTransient
    private XbrlPackage xbrlPackage;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReport", cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonManagedReference
    @XmlTransient
    @JsonIgnore
    private List<XbrlReportValidationEvent> xbrlReportValidationEvents = new ArrayList<>();

    // Gzip-compressed content written by storeArelleFiles.
    @Lob @JsonIgnore
    private byte[] dimXml;

    @Lob @JsonIgnore
    private byte[] preXml;

    @Lob @JsonIgnore
    private byte[] dimensionsDefaultJsonGzipped;

    @Lob @JsonIgnore
    private byte[] enumerationsJsonGzipped;

    public XbrlReport() {
    }

    public XbrlReport(Long id) {
        this.id = id;
    }

    // Sorts roles and drops heavy or cyclic data before the report is serialized
    public void prepareForJson() {
        Collections.sort(this.getXbrlReportRoles(), Comparator.comparing(XbrlReportRole::getCompareString));
        this.getXbrlReportRoles().stream()
                .forEach(r -> {
                    // Clears each role's JSON payloads and nested lists, and unlinks it from this
                    // report, which breaks the role-to-report cycle.
                    r.setJson(null);
                    r.setStaticStructureJson(null);
                    // Collections.emptyList is immutable, so anything that later adds to these
                    // lists on the same role object will throw.
                    r.setPeriodList(Collections.emptyList());
                    r.setXbrlRoleDimensionList(Collections.emptyList());
                    r.setXbrlReport(null);
                });
        // Because these lists use orphanRemoval, clearing them on an instance still attached to a
        // persistence context would mark the removed children for deletion at flush.
        getXbrlReportValidationEvents().clear();
        getXbrlReportConceptList().clear();
        getXbrlReportFormulaList().clear();
        setXbrlPackage(null);
    }

    public void initAllLazy() {
        // Calling size() makes a lazy collection load, which must happen while the session is
        // open. Only this list is checked for null first.
        if(xbrlReportValidationEvents != null) xbrlReportValidationEvents.size();
        xbrlReportRoles.size();
        xbrlReportConceptList.size();
        xbrlReportFormulaList.size();
    }

    // Stores both files gzipped. If either read fails, neither preXml nor dimXml is changed.
    // The error is logged, not thrown.
    public void storeArelleFiles(String prePath, String dimPath) {
        // Start time used for the elapsed time logged below; for example, a start at 1000 ms and
        // an end at 1250 ms logs 250 msec.
        Date d = new Date();
        try {
            String preString = FileUtils.readTextFile(prePath);
            byte[] preGzipped = GzipUtils.compressString(preString);
            String dimString = FileUtils.readTextFile(dimPath);
            byte[] dimGzipped = GzipUtils.compressString(dimString);
            this.setPreXml(preGzipped);
            this.setDimXml(dimGzipped);
            log.info("Compress pre.xml and dim.xml completed in " + (new Date().getTime() - d.getTime()) + " msec");
        } catch (IOException e) {
            // Logs the whole stack trace as one string; the caller gets no signal that the files
            // were not stored.
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }
}
