/*
 * Collects the header cells that belong to one definition node and axis, in list order, and
 * derives a forest view of them from parent links. Roots are cells whose parent is outside the
 * group, and leaves are cells that no other member names as parent. Both queries compare every
 * pair of cells, so their cost grows with the square of the group size. They recompute from the
 * current list on each call rather than caching.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class Group {
    private String definitionNodeId;
    private String axis;
    /**
     * Returned directly by the getter, so additions made through it are seen at once by getRoots,
     * getLeafs and hasAspectNodes.
     */
    private List<HeaderCell> headerCellList = new LinkedList<>();

    // cells whose parent is not part of this group
    public List<HeaderCell> getRoots() {
        // Example: cells A with parent P, and B and C with parent A, give [A], since P is no
        // cell's id; a cell with a null parent id throws NullPointerException here.
        return headerCellList.stream()
                .filter(headerCell -> headerCellList
                        .stream()
                        .noneMatch(currentCell -> headerCell.getParentId().equals(currentCell.getId())))
                .collect(Collectors.toList());
    }

    // cells that have no children in this group
    public List<HeaderCell> getLeafs() {
        // The same example gives [B, C], A being the parent of both; results keep list order, and
        // a null cell id throws here while a null parent id just fails to match.
        return headerCellList.stream()
                .filter(headerCell -> headerCellList
                        .stream()
                        .noneMatch(currentCell -> headerCell.getId().equals(currentCell.getParentId())))
                .collect(Collectors.toList());
    }

    public boolean hasAspectNodes(){
        // True if any cell in the group is of NodeType.ASPECT; an empty group gives false.
        return headerCellList.stream().anyMatch(headerCell -> headerCell.getNodeType()== NodeType.ASPECT);
    }

    public String getDefinitionNodeId() {
        return definitionNodeId;
    }

    public String getAxis() {
        return axis;
    }

    public List<HeaderCell> getHeaderCellList() {
        return headerCellList;
    }

    public void setDefinitionNodeId(String definitionNodeId) {
        this.definitionNodeId = definitionNodeId;
    }

    public void setAxis(String axis) {
        this.axis = axis;
    }

    public void setHeaderCellList(List<HeaderCell> headerCellList) {
        this.headerCellList = headerCellList;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Group)) return false;
        final Group other = (Group) o;
        if (!other.canEqual(this)) return false;
        final Object this$definitionNodeId = this.getDefinitionNodeId();
        final Object other$definitionNodeId = other.getDefinitionNodeId();
        if (this$definitionNodeId == null ? other$definitionNodeId != null : !this$definitionNodeId.equals(other$definitionNodeId))
            return false;
        final Object this$axis = this.getAxis();
        final Object other$axis = other.getAxis();
        if (this$axis == null ? other$axis != null : !this$axis.equals(other$axis)) return false;
        final Object this$headerCellList = this.getHeaderCellList();
        final Object other$headerCellList = other.getHeaderCellList();
        if (this$headerCellList == null ? other$headerCellList != null : !this$headerCellList.equals(other$headerCellList))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Group;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $definitionNodeId = this.getDefinitionNodeId();
        result = result * PRIME + ($definitionNodeId == null ? 43 : $definitionNodeId.hashCode());
        final Object $axis = this.getAxis();
        result = result * PRIME + ($axis == null ? 43 : $axis.hashCode());
        final Object $headerCellList = this.getHeaderCellList();
        result = result * PRIME + ($headerCellList == null ? 43 : $headerCellList.hashCode());
        return result;
    }

    public String toString() {
        return "Group(definitionNodeId=" + this.getDefinitionNodeId() + ", axis=" + this.getAxis() + ", headerCellList=" + this.getHeaderCellList() + ")";
    }
}
