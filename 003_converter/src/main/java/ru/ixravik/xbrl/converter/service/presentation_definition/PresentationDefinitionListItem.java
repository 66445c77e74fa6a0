/*
 * Bundles one Pair of strings, a list of XbrlContextDimension objects and one XbrlValue into a
 * single value object. The fields are public and also have getters and setters, so state can be
 * changed either way; equals, hashCode and toString read it through the getters in the order
 * concept, dimensions, value.
 */
package ru.ixravik.xbrl.converter.service.presentation_definition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;

public class PresentationDefinitionListItem {
    public Pair<String,String> concept;
    /**
     * Starts as an empty list so callers can add to it through the getter without a null check; a
     * setter call with null takes that away.
     */
    public List<XbrlContextDimension> xbrlContextDimensions = new ArrayList<>();
    public XbrlValue xbrlValue;

    public Pair<String, String> getConcept() {
        return concept;
    }

    public List<XbrlContextDimension> getXbrlContextDimensions() {
        return xbrlContextDimensions;
    }

    public XbrlValue getXbrlValue() {
        return xbrlValue;
    }

    public void setConcept(Pair<String, String> concept) {
        this.concept = concept;
    }

    public void setXbrlContextDimensions(List<XbrlContextDimension> xbrlContextDimensions) {
        this.xbrlContextDimensions = xbrlContextDimensions;
    }

    public void setXbrlValue(XbrlValue xbrlValue) {
        this.xbrlValue = xbrlValue;
    }

    /**
     * Two items are equal only if the Pair, the dimension list and the value are all equal; the
     * list comparison is order-sensitive, so the same dimensions in a different order make the
     * items unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PresentationDefinitionListItem)) return false;
        final PresentationDefinitionListItem other = (PresentationDefinitionListItem) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$concept = this.getConcept();
        final Object other$concept = other.getConcept();
        if (this$concept == null ? other$concept != null : !this$concept.equals(other$concept)) return false;
        final Object this$xbrlContextDimensions = this.getXbrlContextDimensions();
        final Object other$xbrlContextDimensions = other.getXbrlContextDimensions();
        if (this$xbrlContextDimensions == null ? other$xbrlContextDimensions != null : !this$xbrlContextDimensions.equals(other$xbrlContextDimensions))
            return false;
        final Object this$xbrlValue = this.getXbrlValue();
        final Object other$xbrlValue = other.getXbrlValue();
        if (this$xbrlValue == null ? other$xbrlValue != null : !this$xbrlValue.equals(other$xbrlValue)) return false;
        return true;
    }

    /**
     * Protected so a subclass can override it and refuse equality with a plain item; equals asks
     * the other object, which keeps the check symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PresentationDefinitionListItem;
    }

    @Override
    public int hashCode() {
        // Example for an item with a null concept, an empty dimension list and a null value:
        // 1*59+43=102, then 102*59+1=6019 because an empty ArrayList hashes to 1, then
        // 6019*59+43=355164.
        final int PRIME = 59;
        int result = 1;
        final Object $concept = this.getConcept();
        result = result * PRIME + ($concept == null ? 43 : $concept.hashCode());
        final Object $xbrlContextDimensions = this.getXbrlContextDimensions();
        result = result * PRIME + ($xbrlContextDimensions == null ? 43 : $xbrlContextDimensions.hashCode());
        final Object $xbrlValue = this.getXbrlValue();
        result = result * PRIME + ($xbrlValue == null ? 43 : $xbrlValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints "null" for any unset field and lists every dimension through its own toString.
        return "PresentationDefinitionListItem(concept=" + this.getConcept() + ", xbrlContextDimensions=" + this.getXbrlContextDimensions() + ", xbrlValue=" + this.getXbrlValue() + ")";
    }
}
