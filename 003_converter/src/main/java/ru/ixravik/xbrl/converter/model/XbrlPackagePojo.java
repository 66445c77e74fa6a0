/*
 * Carrier for one report package's metadata and contents, marshalled by JAXB as a root XbrlPackage
 * element straight from its fields and also mapped to JSON through Jackson. Lombok supplies the
 * getters and setters.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Getter;
import lombok.Setter;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackageFile;

@Getter
@Setter
@XmlRootElement(name = "XbrlPackage")
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlPackagePojo {
    private Long id;
    private String name;
    private String ogrn;
    private Integer year;
    private String nfoType;
    private String nfoTypeRus;
    private String reportType;
    private String reportTypeRus;
    private String reportPeriodType;
    private String reportPeriodTypeRus;
    private String taxonomyVersion;
    /**
     * Kept out of the XML, so this path never appears in marshalled output and is not filled when
     * XML is read back.
     */
    @XmlTransient
    private String pathForPackage;
    private ContextPeriod contextPeriod;
    private XbrlReport xbrlReport;
    /**
     * The three lists start empty, so callers can add to them without a null check; JAXB writes
     * each one as a wrapper element holding one child per entry.
     */
    @XmlElement(name = "period")
    @XmlElementWrapper(name = "periods")
    private List<XbrlPeriod> xbrlPackagePeriodList = new ArrayList<>();
    @XmlElement(name = "parameter")
    @XmlElementWrapper(name = "parameters")
    private List<XbrlParameter> xbrlParameters = new ArrayList<>();
    private String pathToXsd;
    @XmlElement(name = "attachment")
    @XmlElementWrapper(name = "attachments")
    private List<Attachment> attachments = new ArrayList<>();
    /**
     * Unlike the lists above, this starts null until set, and it has no wrapper, so callers must
     * check for null.
     */
    private List<XbrlPackageFile> files;
    /**
     * Fixes the JSON name as isMoveFacts, matching the field name that JAXB uses in XML.
     */
    @JsonProperty("isMoveFacts")
    private boolean isMoveFacts;
}
