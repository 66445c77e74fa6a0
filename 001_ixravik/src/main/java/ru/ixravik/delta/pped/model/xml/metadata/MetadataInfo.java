/*
 * Maps a metadata root element for JAXB, reading each child element straight into a field. The
 * three date elements go through LocalDateAdapter to become LocalDate values. The complects
 * element is read into a nested MetaInfoComplects, and each repeated req_nsi or req_query element
 * becomes one array entry. Lombok generates the accessors, equals, hashCode and toString.
 */
package ru.ixravik.delta.pped.model.xml.metadata;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;
import ru.ixravik.delta.pped.model.xml.LocalDateAdapter;

@Data
@XmlRootElement(name = "metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class MetadataInfo {
    /**
     * A boxed Integer, so an absent ouid element leaves null rather than zero.
     */
    @XmlElement(name = "ouid")
    private Integer ouid;
    @XmlElement(name = "metadata_name")
    private String metadataName;
    @XmlElement(name = "name_rus")
    private String nameRus;
    @XmlElement(name = "version")
    private String version;
    /**
     * The text is turned into a LocalDate by LocalDateAdapter, and the same adapter serves
     * dateStart and dateEnd.
     */
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @XmlElement(name = "date_version")
    private LocalDate dateVersion;
    @XmlElement(name = "description")
    private String description;
    @XmlElement(name = "comments")
    private String comments;
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @XmlElement(name = "date_start")
    private LocalDate dateStart;
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @XmlElement(name = "date_end")
    private LocalDate dateEnd;
    @XmlElement(name = "complects")
    private MetaInfoComplects complects;
    /**
     * Each req_nsi element becomes one MetaReqNSI, so the array length equals the number of those
     * elements.
     */
    @XmlElement(name = "req_nsi", required = true, nillable = true)
    private MetaReqNSI[] reqNsi;
    @XmlElement(name = "req_query", required = true, nillable = true)
    private MetaReqQuery[] reqQueries;
    /**
     * Kept as raw text, with no conversion to a boolean.
     */
    @XmlElement(name = "mandatory")
    private String mandatory;
    @XmlElement(name = "plugin_id")
    private String pluginId;
    @XmlElement(name = "plugin_name")
    private String pluginName;
    @XmlElement(name = "plugin_version")
    private String pluginVersion;
}
