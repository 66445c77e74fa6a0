/*
 * Embeddable pair of unit identifier and report id; Lombok's Data builds equals and hashCode from
 * both fields.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data @NoArgsConstructor @AllArgsConstructor
public class XbrlUnitId implements Serializable {

	private String unitId;
	private Long xbrlReportId;

}
