/*
 * Persists one XBRL footnote as a JPA entity, with Lombok generating accessors, equals and
 * hashCode. The table index over elementLabel, xbrlReportId and context serves lookups that filter
 * by those three columns together.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(indexes = {@Index(name = "xbrl_footnote__elementLabel_xbrlReportId_context", columnList = "elementLabel,xbrlReportId,context")
})
public class XbrlFootnote {   
    @Id
    @Column(length=8092)
    private String id;
    // Jackson reads and writes this field under the JSON key label, not content.
    @Column(length=8092)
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
