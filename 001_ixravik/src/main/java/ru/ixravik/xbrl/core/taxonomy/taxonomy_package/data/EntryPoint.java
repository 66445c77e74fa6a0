/*
 * Maps one entry-point XML element onto plain strings. With FIELD access, JAXB fills each private
 * field straight from the child element named in its annotation. Lombok's @Data supplies getters,
 * setters, equals, hashCode and toString.
 */
package ru.ixravik.xbrl.core.taxonomy.taxonomy_package.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class EntryPoint {
    /**
     * Element names match case-sensitively, so a missing or differently spelled element leaves its
     * field null.
     */
    @XmlElement(name = "NFOType")
    private String nfoType;
    @XmlElement(name = "ReportType")
    private String reportType;
    @XmlElement(name = "Version")
    private String version;
    @XmlElement(name = "ReportPeriodType")
    private String reportPeriodType;
    @XmlElement(name = "PathToXsd")
    private String pathToXsd;
    @XmlElement(name = "NFOTypeRus")
    private String nfoTypeRus;
    @XmlElement(name = "ReportTypeRus")
    private String reportTypeRus;
    @XmlElement(name = "ReportPeriodTypeRus")
    private String reportPeriodTypeRus;
    @XmlElement(name = "ReportMsgRus")
    private String reportMsgRus;

}
