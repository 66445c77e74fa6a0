/*
 * JPA entity for one report footnote, filled field by field from an XbrlFootnotePojo; rows are
 * keyed by the string id alone and indexed on element label, report id and context together.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.xbrl.converter.model.XbrlFootnotePojo;

@Entity
@Table(indexes = @Index(name = "xbrl_footnote__elementLabel_xbrlReportId_context",columnList = "elementLabel,xbrlReportId,context"))

@Data @NoArgsConstructor
public class XbrlFootnote {

	@Id
	@Column(length = 8092)
	private String id;

	/**
	 * The column keeps the field name, while JSON reads and writes this text under the property
	 * label.
	 */
	@Column(length = 8092)
	@JsonProperty("label")
	private String content;
	private String language;
	private String extendedLinkRole;
	private String locatorRole;
	private String elementUri;
	private String elementName;
	/**
	 * Stored in column value1 as a CLOB, so the value is not held to a fixed length.
	 */
	@Column(name = "value1", columnDefinition = "CLOB")
	private String value;
	private String unit;
	private String footnoteNo;
	private String tuple;
	private String footnoteFactId;
	private String elementLabel;

	/**
	 * A plain id value, not a mapped relation to a report entity.
	 */
	private Long xbrlReportId;

	private String context;

	/**
	 * Copies every pojo value across unchanged; a null pojo throws NullPointerException.
	 */
	public XbrlFootnote(XbrlFootnotePojo p){
		this.id = p.getId();
		this.content=p.getContent();
		this.language=p.getLanguage();
		this.extendedLinkRole=p.getExtendedLinkRole();
		this.locatorRole=p.getLocatorRole();
		this.elementUri=p.getElementUri();
		this.elementName=p.getElementName();
		this.value=p.getValue();
		this.unit=p.getUnit();
		this.footnoteNo=p.getFootnoteNo();
		this.tuple=p.getTuple();
		this.footnoteFactId=p.getFootnoteFactId();
		this.elementLabel=p.getElementLabel();
		this.xbrlReportId=p.getXbrlReportId();
		this.context=p.getContext();
	}

}
