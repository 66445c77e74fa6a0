/*
 * Persists one dimension entry linked to an XbrlReportRole and optionally a FilterOpenAxis, with
 * its dimension name and DimensionType; Lombok @Data generates the accessors, equals, hashCode and
 * toString.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Entity
@Table
@Data
public class XbrlRoleDimension {
	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_ROLE_DIMENSION"))
	@JsonIgnore
	private XbrlReportRole xbrlReportRole;

	@ManyToOne
	@JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_ROLE_DIMENSION_FILTER"))
	private FilterOpenAxis filterOpenAxis;

	private String dimension;

	/**
	 * Stored as the constant's name, not its ordinal.
	 */
	@Enumerated(EnumType.STRING)
	private DimensionType dimensionType;

}
