package ru.ixravik.xbrl.core.model_main;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;

/**
 * Шаблон печатной формы: точка входа и версии таксономии, к которым он относится. The five XML
 * attributes are those of the template element of the delta file.
 */
@Data
@Entity
@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.FIELD)
public class Template {

    @Id
    @GeneratedValue
    @XmlTransient
    private Long id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private int version;

    @XmlAttribute
    private Date createDate;

    @XmlAttribute
    private String entryPoint;

    private String entryPointVersion;

    @XmlAttribute
    private String taxonomyVersion;

    private String taxonomyDescriptionVersion;

    /**
     * JSON-карта: метка члена оси Z - его код.
     */
    @Lob
    private String zAxisLabelCodeMap;
}
