/*
 * Plain, non-persistent axis description holding an identifier, a title and an ordered list of
 * FilterClosedAxisValue members, with its type fixed to AxisType.CLOSED. Equality, hashing and
 * toString cover all four fields, members included. Two axes are therefore equal only when their
 * member lists hold equal values in the same order.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.util.LinkedList;
import java.util.List;

import ru.ixravik.xbrl.core.model.enums.AxisType;

public class FilterClosedAxis implements FilterAxis {
    private String systemId;

    private String title;

    /**
     * The getter hands out this same list, so callers add members through it; the setter may
     * replace it with any list, including null, which equals and hashCode tolerate.
     */
    private List<FilterClosedAxisValue> axisMemberList = new LinkedList<>();

    /**
     * Final and set at construction, so every instance reports CLOSED; it still takes part in
     * equals and hashCode.
     */
    private final AxisType axisType = AxisType.CLOSED;

    public String getSystemId() {
        return systemId;
    }

    public String getTitle() {
        return title;
    }


    public List<FilterClosedAxisValue> getAxisMemberList() {
        return axisMemberList;
    }


    public AxisType getAxisType() {
        return axisType;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAxisMemberList(List<FilterClosedAxisValue> axisMemberList) {
        this.axisMemberList = axisMemberList;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FilterClosedAxis)) return false;
        final FilterClosedAxis other = (FilterClosedAxis) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass narrows it.
        if (!other.canEqual(this)) return false;
        final Object this$systemId = this.getSystemId();
        final Object other$systemId = other.getSystemId();
        if (this$systemId == null ? other$systemId != null : !this$systemId.equals(other$systemId)) return false;
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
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
        return other instanceof FilterClosedAxis;
    }

    /**
     * Each field folds in as result*59 plus its hash, or 43 for null; with null systemId and
     * title, 1 becomes 102 and then 6061 before the list and type are added.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $systemId = this.getSystemId();
        result = result * PRIME + ($systemId == null ? 43 : $systemId.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $axisMemberList = this.getAxisMemberList();
        result = result * PRIME + ($axisMemberList == null ? 43 : $axisMemberList.hashCode());
        final Object $axisType = this.getAxisType();
        result = result * PRIME + ($axisType == null ? 43 : $axisType.hashCode());
        return result;
    }

    public String toString() {
        return "FilterClosedAxis(systemId=" + this.getSystemId() + ", title=" + this.getTitle() + ", axisMemberList=" + this.getAxisMemberList() + ", axisType=" + this.getAxisType() + ")";
    }
}
