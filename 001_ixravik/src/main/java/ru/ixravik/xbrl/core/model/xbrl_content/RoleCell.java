/*
 * JPA entity keyed by the embedded RoleCellId, holding a dimensions string plus open-axis and
 * enabled flags.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Data
public class RoleCell {

    private final static Logger log = LoggerFactory.getLogger(RoleCell.class);

    @EmbeddedId
    private RoleCellId roleCellId = new RoleCellId();

    @Column(length = 8092)
    private String dimensionsString;

    /**
     * Nullable wrapper, unlike enabled, which defaults to false on a new instance.
     */
    private Boolean openAxis;

    private boolean enabled;

}
