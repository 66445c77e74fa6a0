/*
 * Join entity that ties one report role to one period. Each side is a lazy many-to-one with a
 * named foreign key, either role_id or period_id. Both links are hidden from JSON, so serialising
 * it yields only the id.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
// the role already prints its period list, so printing it back here would recurse
@ToString(exclude = "xbrlReportRole")
@EqualsAndHashCode
@Entity
@Table
public class XbrlRolePeriod {

    @Id
    @GeneratedValue
    private Long id;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", foreignKey = @ForeignKey(name = "FK_XBRL_ROLE_PERIOD_ROLE"))
    private XbrlReportRole xbrlReportRole;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "period_id", foreignKey = @ForeignKey(name = "FK_XBRL_ROLE_PERIOD_PERIOD"))
    private XbrlPeriod xbrlPeriod;

    /**
     * Declaring this setter replaces the one Lombok would generate, and JsonIgnore keeps
     * deserialisation from setting the role.
     */
    @JsonIgnore
    public void setXbrlReportRole(XbrlReportRole xbrlReportRole) {
        this.xbrlReportRole = xbrlReportRole;
    }

    @JsonIgnore
    public void setXbrlPeriod(XbrlPeriod xbrlPeriod) {
        this.xbrlPeriod = xbrlPeriod;
    }
}
