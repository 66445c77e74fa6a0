/*
 * Composite key for RoleCell built from report id, report role id, concept and dimenisonsHash.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class RoleCellId implements Serializable {

    private Long xbrlReportId;

    private Long xbrlReportRoleId;
	
	@Column(length = 8092)
    private String concept;
	
	@Column(length = 8092)
	private String dimenisonsHash;

}
