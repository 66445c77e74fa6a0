/*
 * Plain carrier for one footnote's fields, marshalled by JAXB as a root XbrlFootnote element
 * straight from its fields; Lombok supplies the accessors.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlRootElement(name = "XbrlFootnote")
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlFootnotePojo {
    private String id;
    /**
     * In JSON this text is read and written under the name label, while XML keeps the field name
     * content.
     */
    @JsonProperty("label")
    private String content;
    private String language;
    private String extendedLinkRole;
    private String locatorRole;
    private String elementUri;
    private String elementName;
    private String value;
    private String unit;
    private String footnoteNo;
    private String tuple;
    private String footnoteFactId;
    private String elementLabel;
    private Long xbrlReportId;
    private String context;
}
