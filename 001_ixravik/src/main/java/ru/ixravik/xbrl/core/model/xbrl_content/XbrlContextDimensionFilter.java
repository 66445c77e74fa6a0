/*
 * Holds a two-level map of XbrlContextDimension values for one XBRL context. Equality and hashing
 * use only the context id, so two filters for the same context compare equal even when their maps
 * differ.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class XbrlContextDimensionFilter {

    @Getter
    @Setter
    private XbrlContextId xbrlContextId;

    @Getter
    @Setter
    private Map<String, Map<String, XbrlContextDimension>> xbrlContextDimensionByAspectMemberMap = new HashMap<>();

    /**
     * Only the id is copied from the context. The map starts empty.
     */
    public XbrlContextDimensionFilter(XbrlContext xbrlContext) {
        this.xbrlContextId = xbrlContext.getXbrlContextId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XbrlContextDimensionFilter that = (XbrlContextDimensionFilter) o;

        return xbrlContextId.equals(that.xbrlContextId);
    }

    @Override
    public int hashCode() {
        return xbrlContextId.hashCode();
    }
}
