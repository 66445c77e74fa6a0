/*
 * JPA entity with one row per report, role, concept and dimenisonsHash, keyed by the embedded
 * RoleCellId, holding the dimensions text and two flags.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Data
@NoArgsConstructor
public class RoleCell {
    private static final Logger log = LoggerFactory.getLogger(RoleCell.class);

    @EmbeddedId
    private RoleCellId roleCellId = new RoleCellId();

    @Column(length = 8092)
    private String dimensionsString;

    private Boolean openAxis;

    private boolean enabled;
}
