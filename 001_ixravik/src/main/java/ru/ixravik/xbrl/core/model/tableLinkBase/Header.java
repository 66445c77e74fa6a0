/*
 * Holds one table header: the axis and aspect definitions, the ordered groups of header cells, and
 * two lookup maps derived from those cells. The maps are not kept in step automatically, so after
 * groupList or any group's cells change, rebuildHeaderMaps must run before headerMap or
 * headerByParentMap are read. Equality and hashing include the maps. A header whose maps were not
 * rebuilt can therefore differ from one with identical groups.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Header {
    //---определение оси
    private String axis;
    //---определение аспекта
    private String aspect;
    //---список фрагментов заголовков таблицы
    private List<Group> groupList = new LinkedList<>();


    //---дополнительно
    private Map<String, HeaderCell> headerMap = new HashMap<>();
    /**
     * Keyed by parent id, each value lists that parent's children in group order and then cell
     * order; a null parent id is a valid HashMap key, so such cells collect under null.
     */
    private Map<String, List<HeaderCell>> headerByParentMap = new HashMap<>();

    /**
     * Only stored here; apart from its accessors, it is read only by equals, hashCode and
     * toString.
     */
    private boolean hasRcCode;

    // rebuilds the lookups by cell id and by parent id from the group list
    public void rebuildHeaderMaps() {
        // Clearing first drops entries for cells no longer present, so the maps reflect just the
        // current groups.
        headerMap.clear();
        headerByParentMap.clear();

        groupList.stream().forEach(group -> group.getHeaderCellList().stream().forEach(cell -> {
            // If two cells share an id, the later one in group order replaces the earlier one
            // here, while both stay in the parent lookup.
            headerMap.put(cell.getId(), cell);

            // Creates the child list the first time a parent id is seen; for example, cells A with
            // parent P, and B and C with parent A, yield P to [A] and A to [B, C].
            headerByParentMap.putIfAbsent(cell.getParentId(), new ArrayList<>());
            List<HeaderCell> children = headerByParentMap.get(cell.getParentId());
            children.add(cell);

        }));
    }

    public String getAxis() {
        return axis;
    }

    public String getAspect() {
        return aspect;
    }

    public List<Group> getGroupList() {
        return groupList;
    }

    public Map<String, HeaderCell> getHeaderMap() {
        return headerMap;
    }

    public Map<String, List<HeaderCell>> getHeaderByParentMap() {
        return headerByParentMap;
    }

    public boolean isHasRcCode() {
        return hasRcCode;
    }

    public void setAxis(String axis) {
        this.axis = axis;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;
    }

    public void setGroupList(List<Group> groupList) {
        this.groupList = groupList;
    }

    /**
     * Replacing a map swaps the instance that rebuildHeaderMaps clears and fills, so it must be
     * mutable for later rebuilds.
     */
    public void setHeaderMap(Map<String, HeaderCell> headerMap) {
        this.headerMap = headerMap;
    }

    public void setHeaderByParentMap(Map<String, List<HeaderCell>> headerByParentMap) {
        this.headerByParentMap = headerByParentMap;
    }

    public void setHasRcCode(boolean hasRcCode) {
        this.hasRcCode = hasRcCode;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Header)) return false;
        final Header other = (Header) o;
        if (!other.canEqual(this)) return false;
        if (this.isHasRcCode() != other.isHasRcCode()) return false;
        final Object this$axis = this.getAxis();
        final Object other$axis = other.getAxis();
        if (this$axis == null ? other$axis != null : !this$axis.equals(other$axis)) return false;
        final Object this$aspect = this.getAspect();
        final Object other$aspect = other.getAspect();
        if (this$aspect == null ? other$aspect != null : !this$aspect.equals(other$aspect)) return false;
        final Object this$groupList = this.getGroupList();
        final Object other$groupList = other.getGroupList();
        if (this$groupList == null ? other$groupList != null : !this$groupList.equals(other$groupList)) return false;
        final Object this$headerMap = this.getHeaderMap();
        final Object other$headerMap = other.getHeaderMap();
        if (this$headerMap == null ? other$headerMap != null : !this$headerMap.equals(other$headerMap)) return false;
        final Object this$headerByParentMap = this.getHeaderByParentMap();
        final Object other$headerByParentMap = other.getHeaderByParentMap();
        if (this$headerByParentMap == null ? other$headerByParentMap != null : !this$headerByParentMap.equals(other$headerByParentMap))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Header;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The boolean folds in as 79 for true and 97 for false, then each object field as its hash
        // or 43 for null, each step multiplying by 59.
        result = result * PRIME + (this.isHasRcCode() ? 79 : 97);
        final Object $axis = this.getAxis();
        result = result * PRIME + ($axis == null ? 43 : $axis.hashCode());
        final Object $aspect = this.getAspect();
        result = result * PRIME + ($aspect == null ? 43 : $aspect.hashCode());
        final Object $groupList = this.getGroupList();
        result = result * PRIME + ($groupList == null ? 43 : $groupList.hashCode());
        final Object $headerMap = this.getHeaderMap();
        result = result * PRIME + ($headerMap == null ? 43 : $headerMap.hashCode());
        final Object $headerByParentMap = this.getHeaderByParentMap();
        result = result * PRIME + ($headerByParentMap == null ? 43 : $headerByParentMap.hashCode());
        return result;
    }

    public String toString() {
        return "Header(axis=" + this.getAxis() + ", aspect=" + this.getAspect() + ", groupList=" + this.getGroupList() + ", headerMap=" + this.getHeaderMap() + ", headerByParentMap=" + this.getHeaderByParentMap() + ", hasRcCode=" + this.isHasRcCode() + ")";
    }
}
