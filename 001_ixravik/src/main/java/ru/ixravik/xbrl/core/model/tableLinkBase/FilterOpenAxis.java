/*
 * JPA entity for an axis whose members are stored rows, indexed by systemId. It owns two lazily
 * fetched one-to-many collections, mapped by a filterOpenAxis field on the child side, and
 * cascades every operation to them. Jackson serializes the member list as the managed side of a
 * reference and skips the role dimension list and proxy fields, so JSON carries members but not
 * dimensions. findValue scans the members for a value, and axisType is transient and always OPEN.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.ixravik.xbrl.core.model.enums.AxisType;

@Entity
@Table(indexes = @Index(name = "idx_filter_open_axis_system_id", columnList = "systemId"))
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class FilterOpenAxis implements FilterAxis {
    // Generated when the entity is first persisted, so it is null on a fresh instance; equals and
    // hashCode read it, so their results change once it is assigned.
    @Id
    @GeneratedValue
    private Long id;

    private String systemId;

    private String domain;

    private String title;

    // mappedBy makes the filterOpenAxis field on XbrlRoleDimension own the link, so an element
    // added here is stored against this axis only if that field points back at it.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "filterOpenAxis", cascade = CascadeType.ALL)
    private List<XbrlRoleDimension> xbrlRoleDimensionList = new ArrayList<>();

    // Same ownership as above, with FilterOpenAxisValue holding the link; JsonManagedReference
    // marks this as the forward side that Jackson serializes normally.
    @JsonManagedReference
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "filterOpenAxis", cascade = CascadeType.ALL)
    private List<FilterOpenAxisValue> axisMemberList = new LinkedList<>();

    // Transient keeps it out of the table; being final and initialized, it is OPEN on every
    // instance, loaded ones included.
    @Transient
    private final AxisType axisType = AxisType.OPEN;

    // Linear scan in list order returning the first member whose value equals the argument, or
    // empty; reading the list may load the lazy collection, and a member with a null value makes
    // this throw NullPointerException.
    public Optional<FilterOpenAxisValue> findValue(String value) {
        return axisMemberList.stream().filter(it -> it.getValue().equals(value)).findFirst();
    }

    public Long getId() {
        return id;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getDomain() {
        return domain;
    }

    public String getTitle() {
        return title;
    }

    public List<XbrlRoleDimension> getXbrlRoleDimensionList() {
        return xbrlRoleDimensionList;
    }

    public List<FilterOpenAxisValue> getAxisMemberList() {
        return axisMemberList;
    }

    public AxisType getAxisType() {
        return axisType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // JsonIgnore on the setter too keeps incoming JSON from filling this list.
    @JsonIgnore
    public void setXbrlRoleDimensionList(List<XbrlRoleDimension> xbrlRoleDimensionList) {
        this.xbrlRoleDimensionList = xbrlRoleDimensionList;
    }

    public void setAxisMemberList(List<FilterOpenAxisValue> axisMemberList) {
        this.axisMemberList = axisMemberList;
    }

    // Compares id, scalars and both collections in order; on managed instances, reading the
    // collections can load them from the database.
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FilterOpenAxis)) return false;
        final FilterOpenAxis other = (FilterOpenAxis) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$systemId = this.getSystemId();
        final Object other$systemId = other.getSystemId();
        if (this$systemId == null ? other$systemId != null : !this$systemId.equals(other$systemId)) return false;
        final Object this$domain = this.getDomain();
        final Object other$domain = other.getDomain();
        if (this$domain == null ? other$domain != null : !this$domain.equals(other$domain)) return false;
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        final Object this$xbrlRoleDimensionList = this.getXbrlRoleDimensionList();
        final Object other$xbrlRoleDimensionList = other.getXbrlRoleDimensionList();
        if (this$xbrlRoleDimensionList == null ? other$xbrlRoleDimensionList != null : !this$xbrlRoleDimensionList.equals(other$xbrlRoleDimensionList))
            return false;
        final Object this$axisMemberList = this.getAxisMemberList();
        final Object other$axisMemberList = other.getAxisMemberList();
        if (this$axisMemberList == null ? other$axisMemberList != null : !this$axisMemberList.equals(other$axisMemberList))
            return false;
        final Object this$axisType = this.getAxisType();
        final Object other$axisType = other.getAxisType();
        if (this$axisType == null ? other$axisType != null : !this$axisType.equals(other$axisType)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FilterOpenAxis;
    }

    // Same 59-and-43 folding, so it also walks both collections and shifts once id is generated.
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $systemId = this.getSystemId();
        result = result * PRIME + ($systemId == null ? 43 : $systemId.hashCode());
        final Object $domain = this.getDomain();
        result = result * PRIME + ($domain == null ? 43 : $domain.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $xbrlRoleDimensionList = this.getXbrlRoleDimensionList();
        result = result * PRIME + ($xbrlRoleDimensionList == null ? 43 : $xbrlRoleDimensionList.hashCode());
        final Object $axisMemberList = this.getAxisMemberList();
        result = result * PRIME + ($axisMemberList == null ? 43 : $axisMemberList.hashCode());
        final Object $axisType = this.getAxisType();
        result = result * PRIME + ($axisType == null ? 43 : $axisType.hashCode());
        return result;
    }

    // Prints both collections in full, which iterates them and so needs them loadable.
    public String toString() {
        return "FilterOpenAxis(id=" + this.getId() + ", systemId=" + this.getSystemId() + ", domain=" + this.getDomain() + ", title=" + this.getTitle() + ", xbrlRoleDimensionList=" + this.getXbrlRoleDimensionList() + ", axisMemberList=" + this.getAxisMemberList() + ", axisType=" + this.getAxisType() + ")";
    }
}
