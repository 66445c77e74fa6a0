/*
 * JPA entity for one XBRL report package, also mapped to XML through JAXB field access and to JSON
 * through Jackson, with annotations that decide which fields reach the database, the XML or only
 * JSON. It owns its periods, parameters, attachments, context period and report through cascading
 * relations, so saving the package saves them too. Helper methods build output file names from the
 * identifying fields and the context period, copy descriptive fields from a taxonomy entry point,
 * and load lazy collections before the persistence session closes.
 */
package ru.ixravik.xbrl.core.model.pkg;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import ru.ixravik.xbrl.core.model.Attachment;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlParameter;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.validation.Dimension;
import ru.ixravik.xbrl.core.model_main.TaxonomyEntryPoint;

@Entity
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
@Data
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class XbrlPackage {

    // Assigned on persist and left out of XML.
    @Id
    @GeneratedValue
    @XmlTransient
    private Long id;

    private String name;
    private String ogrn;

    /**
     * Отправляемый номер
     */
    private String outgoingNumber;

    private Integer year;

    private String nfoType;

    @Lob
    private String nfoTypeRus;

    private String reportType;

    @Column(length = 4096)
    private String reportTypeRus;

    private String reportPeriodType;
    private String reportPeriodTypeRus;

    private String taxonomyVersion;
    private String taxonomyDescriptionVersion;
    private String entryPointVersion;

    // Transient and XML-transient, so this flag exists only in memory and in JSON.
    @Transient
    @XmlTransient
    @JsonProperty("matchingTaxonomyVersion")
    private boolean matchingTaxonomyVersion;

    @Column
    private String packInfo;
    @XmlTransient
    private String pathForPackage;
    private String uid;

    // a period replaced by new requisites is deleted, so the package keeps one
    @OneToOne(cascade = CascadeType.ALL, mappedBy = "xbrlPackage", orphanRemoval = true)
    private ContextPeriod contextPeriod;

    @OneToOne(cascade = CascadeType.ALL, mappedBy = "xbrlPackage")
    private XbrlReport xbrlReport;

    // The child row holds the foreign key (mappedBy), so each period must point back at this
    // package for the link to be saved; the managed reference pairs with a back reference on the
    // child so JSON does not recurse.
    @JsonManagedReference
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlPackage", cascade = CascadeType.ALL, orphanRemoval = true)
    @XmlElement(name = "period")
    @XmlElementWrapper(name = "periods")
    private List<XbrlPeriod> xbrlPackagePeriodList = new ArrayList<>();

    @JsonManagedReference
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlPackage", cascade = CascadeType.ALL, orphanRemoval = true)
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    private List<XbrlParameter> xbrlParameters = new ArrayList<>();

    private String pathToXsd;

    // Without mappedBy this relation has no owning field on the attachment side, so JPA maps it
    // through a join table by default.
    @OneToMany(cascade = CascadeType.ALL)
    @XmlElement(name = "attachment")
    @XmlElementWrapper(name = "attachments")
    private List<Attachment> attachments = new ArrayList<>();

    // Set by the constructor to the creation time; omitted from XML.
    @XmlTransient
    private Date uploadTime;

    // The four axis-member maps are not persisted and travel only through XML or JSON, keyed by a
    // string and holding a DimensionList each.
    @Transient
    @XmlElement
    private Map<String, DimensionList> presentationDefinitionInactiveOpenAxisMembers = new HashMap<>();

    @Transient
    @XmlElement
    private Map<String, DimensionList> presentationDefinitionInactiveClosedAxisMembers = new HashMap<>();

    @Transient
    @XmlElement
    private Map<String, DimensionList> tablelinkbaseInactiveOpenAxisMembers = new HashMap<>();

    @Transient
    @XmlElement
    private Map<String, DimensionList> tablelinkbaseInactiveClosedAxisMembers = new HashMap<>();

    @Transient
    private String error;

    @Transient
    @XmlTransient
    @JsonProperty("isMoveFacts")
    public boolean isMoveFacts;

    @Transient
    @XmlElement(name = "unitsConfiguration")
    @XmlElementWrapper(name = "unitsConfigurations")
    //дополнительные настройки для вычисления единиц измерения
    private List<UnitsConfiguration> unitsConfiguration = new ArrayList<>();

    @Transient
    public String reportMsgRus;

    // Getter with a side effect: when uid is empty and name contains an underscore, it stores the
    // second underscore-separated token, so name "A_123_B" gives uid "123". If that token is
    // empty, as with "A_", uid stays empty and is derived again on each call.
    public String getUid() {
        if (StringUtils.isEmpty(this.uid) && !StringUtils.isEmpty(this.name) && this.name.contains("_")) {
            this.setUid(this.name.split("_", -1)[1]);
        }

        return this.uid;
    }

    // Lists only scalar fields, so printing does not touch the lazy collections.
    @Override
    public String toString() {
        return "XbrlPackage{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", ogrn='" + ogrn + '\'' +
                ", outgoingNumber='" + outgoingNumber + '\'' +
                ", year=" + year +
                ", taxonomyVersion='" + taxonomyVersion + '\'' +
                ", uploadTime=" + uploadTime +
                '}';
    }

    public XbrlPackage() {
        this.uploadTime = new Date();
    }

    @Transient
    public String getUserDefinedId() {
        // Prefers the outgoing number and falls back to ogrn, which may itself be null.
        return getOutgoingNumber() != null ? getOutgoingNumber() : getOgrn();
    }

    @Transient
    public String getUserDefinedIdForFileName() {
        // A fixed digit string is returned when ogrn is null, so file names always have an
        // identifier part.
        return getOgrn() == null ? "1111111111111" : getOgrn();
    }

    // The entry point must be non-null; reportMsgRus is transient, so that copied value is not
    // persisted.
    public void fillTaxonomyEntryPointInfo(TaxonomyEntryPoint entryPoint) {
        setNfoType(entryPoint.getNfoType());
        setNfoTypeRus(entryPoint.getNfoTypeRus());
        setReportType(entryPoint.getReportType());
        setReportTypeRus(entryPoint.getReportTypeRus());
        setReportPeriodType(entryPoint.getReportPeriodType());
        setReportPeriodTypeRus(entryPoint.getReportPeriodTypeRus());
        setReportMsgRus(entryPoint.getReportMsgRus());
    }

    // Uses the zip-name layout below, not the period-based layout, with the XBRL prefix and xml
    // extension.
    public String generateXbrlName() {
        String prefix = "XBRL";
        String extension = "xml";
        return generateXbrlZipName(prefix, extension);
    }

    // reportPeriodType must be set, or equals throws; for any non-yearly type the context period
    // must also be set, since its period number is read. With type T, period number 2 and year Y
    // the name ends "_T_Y_T2.ext"; for YEAR the suffix is empty.
    public String generateXbrlName(String prefix, String extension) {
        boolean isYearly = getReportPeriodType().equals(ContextPeriodCode.YEAR.name());
        String periodSuffix = !isYearly ? String.format("_%s%d", getReportPeriodType(), getContextPeriod().getPeriodNumber()) : "";

        return String.format(
                "%s_%s_%s_%s_%s_%d%s.%s",
                prefix,
                getUserDefinedIdForFileName(),
                getNfoType(),
                getReportType(),
                getReportPeriodType(),
                getYear(),
                periodSuffix,
                extension
        );
    }

    public String generateXbrlZipName(String prefix, String extension) {
        // A missing context period or end date drops the date part.
        Date packageDate = getContextPeriod() == null ? null : getContextPeriod().getEndDate();
        String entryPointXsdName = FilenameUtils.getBaseName(getPathToXsd());
        // StringUtils.join writes null parts as empty strings, so a missing date leaves a trailing
        // underscore, for example "P_123_ep_.zip"; with pathToXsd "dir/ep.xsd" and a date the name
        // is "P_123_ep_yyyyMMdd.zip".
        String name = StringUtils.join(Arrays.asList(
                prefix,
                getUserDefinedIdForFileName(),
                entryPointXsdName,
                packageDate == null ? null : DateFormatUtils.format(packageDate, "yyyyMMdd")
        ), '_');
        return name + "." + extension;
    }

    // Calling size() forces each lazy collection to load; this must run while the session is open,
    // or later access outside it fails.
    public void initAllLazy() {
        xbrlPackagePeriodList.size();
        xbrlParameters.size();
        attachments.size();
        if (xbrlReport != null) {
            xbrlReport.initAllLazy();
        }
    }

    // Searches the passed list, not the field of the same name, and returns the first parameter
    // whose QName is "refPeriodEnd" or "prefix:refPeriodEnd". Null entries, null QNames and names
    // with more than one colon are skipped; no match gives null.
    public XbrlParameter getRefPeriodEndValue(List<XbrlParameter> xbrlParameters) {
        for (XbrlParameter xbrlParameter : xbrlParameters) {
            if (xbrlParameter == null) continue;
            String[] split = StringUtils.split(xbrlParameter.getQName(), ":");
            if (split == null) continue;
            if (split.length == 2 && StringUtils.equals(split[1], "refPeriodEnd")) {
                return xbrlParameter;
            }
            if (split.length == 1 && StringUtils.equals(split[0], "refPeriodEnd")) {
                return xbrlParameter;
            }
        }
        return null;
    }

    @Data
    @XmlRootElement
    public static class DimensionList {

        private List<Dimension> dimensions = new ArrayList<>();

    }
}
