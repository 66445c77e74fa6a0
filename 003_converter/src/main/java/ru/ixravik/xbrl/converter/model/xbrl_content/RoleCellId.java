/*
 * Embeddable composite key for RoleCell. Lombok's @Data generates equals and hashCode over all
 * four fields, which JPA needs for key comparison.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleCellId implements Serializable {

    private Long xbrlReportId;

    private Long xbrlReportRoleId;

    @Column(length = 8092)
    private String concept;

    @Column(length = 8092)
    private String dimenisonsHash;
}
