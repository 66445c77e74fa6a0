/*
 * Persists a link between one report role and one period, as a row holding only a generated id and
 * the foreign keys role_id and period_id. Both links load lazily and are left out of JSON in both
 * directions. equals and hashCode compare the id and both linked objects, so they depend on those
 * classes' own equals and hashCode.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table
public class XbrlRolePeriod {
    /**
     * Null until the entity is saved. Because equals and hashCode include it, a new instance's
     * hash value changes once it is persisted.
     */
    @Id
    @GeneratedValue
    private Long id;

    /**
     * Ignored by Jackson, so serializing this entity never reads the lazily loaded role. The
     * period field below behaves the same way.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", foreignKey = @ForeignKey(name = "FK_XBRL_ROLE_PERIOD_ROLE"))
    private XbrlReportRole xbrlReportRole;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "period_id", foreignKey = @ForeignKey(name = "FK_XBRL_ROLE_PERIOD_PERIOD"))
    private XbrlPeriod xbrlPeriod;

    public Long getId() {
        return id;
    }

    public XbrlReportRole getXbrlReportRole() {
        return xbrlReportRole;
    }

    public XbrlPeriod getXbrlPeriod() {
        return xbrlPeriod;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The setter also carries the annotation, so incoming JSON cannot set the role link either.
     */
    @JsonIgnore
    public void setXbrlReportRole(XbrlReportRole xbrlReportRole) {
        this.xbrlReportRole = xbrlReportRole;
    }

    @JsonIgnore
    public void setXbrlPeriod(XbrlPeriod xbrlPeriod) {
        this.xbrlPeriod = xbrlPeriod;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof XbrlRolePeriod)) return false;
        final XbrlRolePeriod other = (XbrlRolePeriod) o;
        // The canEqual check keeps equality symmetric: a subclass that overrides canEqual will
        // reject being equal to a plain XbrlRolePeriod.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$xbrlReportRole = this.getXbrlReportRole();
        final Object other$xbrlReportRole = other.getXbrlReportRole();
        // The role comparison delegates to XbrlReportRole.equals, so the result depends on how
        // that class defines equality.
        if (this$xbrlReportRole == null ? other$xbrlReportRole != null : !this$xbrlReportRole.equals(other$xbrlReportRole))
            return false;
        final Object this$xbrlPeriod = this.getXbrlPeriod();
        final Object other$xbrlPeriod = other.getXbrlPeriod();
        if (this$xbrlPeriod == null ? other$xbrlPeriod != null : !this$xbrlPeriod.equals(other$xbrlPeriod)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof XbrlRolePeriod;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // Each null field adds 43. With all three fields null the result is
        // ((1*59+43)*59+43)*59+43 = 357642.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $xbrlReportRole = this.getXbrlReportRole();
        result = result * PRIME + ($xbrlReportRole == null ? 43 : $xbrlReportRole.hashCode());
        final Object $xbrlPeriod = this.getXbrlPeriod();
        result = result * PRIME + ($xbrlPeriod == null ? 43 : $xbrlPeriod.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The role and the period are printed with their own toString.
        return "XbrlRolePeriod(id=" + this.getId() + ", xbrlReportRole=" + this.getXbrlReportRole() + ", xbrlPeriod=" + this.getXbrlPeriod() + ")";
    }
}
