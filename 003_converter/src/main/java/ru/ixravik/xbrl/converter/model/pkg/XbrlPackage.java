/*
 * A persistent report package that is also marshalled to XML through JAXB and serialized to JSON
 * through Jackson. It holds the filer's OGRN, year and classification codes, together with child
 * periods, parameters, attachments, files and transient dimension maps. The constructor stamps the
 * upload time, and fillTaxonomyEntryPointInfo copies the classification from a taxonomy entry
 * point. The name generators assemble output file names from those fields, the context period's
 * end date and the entry-point XSD path. initAllLazy loads the lazy associations before they are
 * used outside a session, and prepareForJson detaches back-links before serialization.
 */
package ru.ixravik.xbrl.converter.model.pkg;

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
import lombok.EqualsAndHashCode;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import ru.ixravik.xbrl.converter.model.Attachment;
import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.XbrlParameter;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.validation.Dimension;
import ru.ixravik.xbrl.converter.model_main.TaxonomyEntryPoint;

@Entity
@Data
@EqualsAndHashCode()
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class XbrlPackage {

    // Appended to name by getPkgPath to form the package file name.
    public static final String PACKAGE_EXTENSION = ".pkg";

    // Assigned by the persistence provider on save and left out of the XML output.
    @Id
    @GeneratedValue
    @XmlTransient
    private Long id;

    private String name;

    private String ogrn;

    private Integer year;

    private String nfoType;
    // Stored as a large object; reportTypeRus below instead gets a column of up to 4096
    // characters.
    @Lob
    private String nfoTypeRus;

    private String reportType;

    @Column(length = 4096)
    private String reportTypeRus;

    private String reportPeriodType;

    private String reportPeriodTypeRus;

    /**
     * Версия таксономии
     */
    private String taxonomyVersion;

    // Directory part used only by getPkgPath; it is not written to XML.
    @XmlTransient
    private String pathForPackage;

    // ContextPeriod holds the owning side of this mapping, and all operations cascade to it; its
    // end date supplies the date part of the zip names.
    @OneToOne(cascade = CascadeType.ALL, mappedBy = "xbrlPackage")
    private ContextPeriod contextPeriod;

    @OneToOne(cascade = CascadeType.ALL, mappedBy = "xbrlPackage")
    private XbrlReport xbrlReport;

    // Because of orphanRemoval, a period removed from this list is deleted on flush, not just
    // unlinked.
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

    // Unidirectional: no mappedBy, so the provider manages the link on this side.
    @OneToMany(cascade = CascadeType.ALL)
    @XmlElement(name = "attachment")
    @XmlElementWrapper(name = "attachments")
    private List<Attachment> attachments = new ArrayList<>();

    // Has no initializer and may be null, which is why initAllLazy checks it before touching it.
    @OneToMany(cascade = CascadeType.ALL)
    private List<XbrlPackageFile> files;

    // Set by the constructor to the creation time and excluded from XML.
    @XmlTransient
    private Date uploadTime;

    // None of the four dimension maps is persisted, but each is written to XML, keyed by a string.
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

    // Lombok names the getter isMoveFacts(), so the explicit JSON name keeps the property as
    // "isMoveFacts" rather than "moveFacts".
    @Transient
    @XmlTransient
    @JsonProperty("isMoveFacts")
    private boolean isMoveFacts;

    @Transient
    @XmlElement(name = "unitsConfiguration")
    @XmlElementWrapper(name = "unitsConfigurations")
    private List<UnitsConfiguration> unitsConfiguration = new ArrayList<>();


    public XbrlPackage() {
        uploadTime = new Date();
    }

    // Copies the six classification fields; entryPoint must not be null.
    public void fillTaxonomyEntryPointInfo(TaxonomyEntryPoint entryPoint) {
        setNfoType(entryPoint.getNfoType());
        setNfoTypeRus(entryPoint.getNfoTypeRus());
        setReportType(entryPoint.getReportType());
        setReportTypeRus(entryPoint.getReportTypeRus());
        setReportPeriodType(entryPoint.getReportPeriodType());
        setReportPeriodTypeRus(entryPoint.getReportPeriodTypeRus());
    }

    // Transient fact counters that start at zero on each instance.
    @Transient
    private int loadedFacts = 0;
    @Transient
    private int allFacts = 0;


    // Delegates to generateXbrlZipName, not to the two-argument generateXbrlName. With OGRN 123,
    // pathToXsd "a/ep.xsd" and no context period, the null date joins as empty, giving
    // "XBRL_123_ep_.xml".
    public String generateXbrlName() {
        String prefix = "XBRL";
        String extension = "xml";
        return generateXbrlZipName(prefix, extension);
    }

    // Requires reportPeriodType to be set, and a context period for any type other than YEAR. With
    // prefix P, OGRN 1, types N and R, period type Q, period number 3 and year Y, the result is
    // "P_1_N_R_Q_Y_Q3.x"; a YEAR type drops the suffix.
    public String generateXbrlName(String prefix, String extension) {
        boolean isYearly = getReportPeriodType().equals(ContextPeriodCode.YEAR.name());
        String periodSuffix = !isYearly ? String.format("_%s%d", getReportPeriodType(), getContextPeriod().getPeriodNumber()) : "";
        return String.format("%s_%s_%s_%s_%s_%d%s.%s",
                prefix, getOgrn(), getNfoType(), getReportType(), getReportPeriodType(), getYear(), periodSuffix, extension);
    }

    public String generateXbrlZipName(String prefix, String extension) {
        Date packageDate = getContextPeriod() == null ? null : getContextPeriod().getEndDate();

        String entryPointXsdName = FilenameUtils.getBaseName(this.getPathToXsd());
        // <префикс>_<ОГРН>_<точка входа>_<дата ГГГГММДД>
        String name = StringUtils.join(Arrays.asList(prefix, getOgrn(), entryPointXsdName, packageDate == null ? null : DateFormatUtils.format(packageDate, "yyyyMMdd")), '_');
        return name + "." + extension;

    }

    // The supplied date is used only when there is no context period. For NFO type "SD", the
    // refPeriodEnd parameter's value replaces both, so such packages are expected to carry that
    // parameter.
    public String generateXbrlZipName(String prefix, String extension, Date date) {
        Date packageDate = getContextPeriod() == null ? date : getContextPeriod().getEndDate();
        if ("SD".equals(getNfoType())) {
            packageDate = getRefPeriodEndValue(getXbrlParameters()).getValue();
        }

        String entryPointXsdName = FilenameUtils.getBaseName(this.getPathToXsd());
        // <префикс>_<ОГРН>_<точка входа>_<дата ГГГГММДД>
        String name = StringUtils.join(Arrays.asList(prefix, getOgrn(), entryPointXsdName, packageDate == null ? null : DateFormatUtils.format(packageDate, "yyyyMMdd")), '_');
        return name + "." + extension;

    }

    // Clears the context period's link back to this package. Since ContextPeriod owns the mapping,
    // saving the entity after this call would lose the association, so use it only on instances
    // about to be serialized.
    public void prepareForJson() {
        if (xbrlReport != null) {
            xbrlReport.prepareForJson();
        }
        if (contextPeriod != null) {
            contextPeriod.setXbrlPackage(null);
        }
    }


    // For example, directory "/data" and name "rep" give "/data/rep.pkg" on Unix.
    public String getPkgPath() {
        return FilenameUtils.concat(pathForPackage, name + PACKAGE_EXTENSION);
    }

    // Calling size() forces each lazy collection to load while the session is still open, and the
    // call is then passed down to the report.
    public void initAllLazy() {
        if (files != null) {
            files.size();
        }
        xbrlPackagePeriodList.size();
        xbrlParameters.size();
        attachments.size();
        if (xbrlReport != null) {
            xbrlReport.initAllLazy();
        }
    }

    // Searches the list passed in, not the field, and returns the first match or null. Both
    // "x:refPeriodEnd" and "refPeriodEnd" match, but "a:b:refPeriodEnd" splits into three parts
    // and is skipped.
    public XbrlParameter getRefPeriodEndValue(List<XbrlParameter> xbrlParameters) {
        for (XbrlParameter xbrlParameter : xbrlParameters) {
            if (xbrlParameter == null) {
                continue;
            }
            String[] split = StringUtils.split(xbrlParameter.getQName(), ":");
            if (split == null ) {
                continue;
            }
            if ( split.length == 2 && StringUtils.equals(split[1], "refPeriodEnd")) {
                return xbrlParameter;
            } else if (split.length == 1 && StringUtils.equals(split[0], "refPeriodEnd")) {
                return xbrlParameter;
            }
        }
        return null;
    }

    // Value type of the four dimension maps, wrapping a list of dimensions under a single element.
    @XmlRootElement
    @Data
    public static class DimensionList {
        private List<Dimension> dimensions = new ArrayList<>();

    }

}
