/*
 * Holds nine mutable collections that group strings, pairs, roles and DimConcept objects under
 * String keys, and gives the whole bundle value semantics. Every field starts as an empty
 * collection and is read and replaced through plain getters and setters that hand out and store
 * the very instances, so callers fill the maps in place after calling a getter. equals, hashCode
 * and toString each walk the same nine fields in the same order, and each tolerates a field that a
 * setter has set to null.
 */
package ru.ixravik.xbrl.converter.service.presentation_definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ixravik.xbrl.converter.arelle.parse.DimConcept;

/**
 * Declared Serializable, so all nine fields take part in default serialization, and every object
 * stored in the collections must itself be serializable for writing the instance to succeed.
 */
public class PresentationDefinitionData implements Serializable {
    /*
     * Группировка по роли слотов согласно presentation_definition
     * но только те, с которыми связаны конкретные концепты
     */
    private Map<String, Set<String>> dimintRoleMap=new HashMap<>();
    /**
     * Same shape as dimintRoleMap: a String key mapped to a set, so adding a value already present
     * under that key leaves the set unchanged.
     */
    private Map<String, Set<String>> conceptRoleMap=new HashMap<>();

    /**
     * The list keeps insertion order and allows duplicates, while roleMap below gives lookup by
     * String; nothing in this class keeps the two in step, so code that adds a role to one must
     * add it to the other itself.
     */
    private List<PresentationDefinitionRole> roles=new ArrayList<>();
    private Map<String, PresentationDefinitionRole> roleMap=new HashMap<>();

    /**
     * Built with the commons-collections4 HashedMap rather than java.util.HashMap; both follow the
     * Map contract, so equals and hashCode below compare it by its entries like the other maps.
     */
    private Map<String, Set<String>> tlbPdRoleMap= new HashedMap<>();


    /**
     * Lists of pairs keep order and duplicates under each key; a Pair compares by both of its
     * elements, so two lists are equal only when they hold the same pairs in the same order.
     */
    private Map<String, List<Pair<String, String>>> conceptsByRoleMap=new HashMap<>();
    private Map<String, List<Pair<String, String>>> dimensionsByRoleMap=new HashMap<>();
    /**
     * Two-level map: an outer String key, then an inner String key, then an ordered list of pairs
     * whose right side is a role member.
     */
    private Map<String, Map<String, List<Pair<String, PresentationDefinitionRoleMember>>>> membersByRoleMap=new HashMap<>();

    /**
     * Holds DimConcept objects paired with strings, so equality and hashing of this map depend on
     * DimConcept's own equals and hashCode.
     */
    private Map<String, List<Pair<String, DimConcept>>>  conceptObjsByRoleMap=new HashMap<>();

    /**
     * Getters return the stored collection itself, not a copy; changes made through the returned
     * reference show up in this object and in its equals, hashCode and toString.
     */
    public Map<String, Set<String>> getDimintRoleMap() {
        return dimintRoleMap;
    }

    public Map<String, Set<String>> getConceptRoleMap() {
        return conceptRoleMap;
    }

    public List<PresentationDefinitionRole> getRoles() {
        return roles;
    }

    public Map<String, PresentationDefinitionRole> getRoleMap() {
        return roleMap;
    }

    public Map<String, Set<String>> getTlbPdRoleMap() {
        return tlbPdRoleMap;
    }

    public Map<String, List<Pair<String, String>>> getConceptsByRoleMap() {
        return conceptsByRoleMap;
    }

    public Map<String, List<Pair<String, String>>> getDimensionsByRoleMap() {
        return dimensionsByRoleMap;
    }

    public Map<String, Map<String, List<Pair<String, PresentationDefinitionRoleMember>>>> getMembersByRoleMap() {
        return membersByRoleMap;
    }

    public Map<String, List<Pair<String, DimConcept>>> getConceptObjsByRoleMap() {
        return conceptObjsByRoleMap;
    }

    /**
     * Setters store the given reference as is, so later changes by the caller are shared, and
     * passing null leaves a null field that the getter then returns.
     */
    public void setDimintRoleMap(Map<String, Set<String>> dimintRoleMap) {
        this.dimintRoleMap = dimintRoleMap;
    }

    public void setConceptRoleMap(Map<String, Set<String>> conceptRoleMap) {
        this.conceptRoleMap = conceptRoleMap;
    }

    public void setRoles(List<PresentationDefinitionRole> roles) {
        this.roles = roles;
    }

    public void setRoleMap(Map<String, PresentationDefinitionRole> roleMap) {
        this.roleMap = roleMap;
    }

    public void setTlbPdRoleMap(Map<String, Set<String>> tlbPdRoleMap) {
        this.tlbPdRoleMap = tlbPdRoleMap;
    }

    public void setConceptsByRoleMap(Map<String, List<Pair<String, String>>> conceptsByRoleMap) {
        this.conceptsByRoleMap = conceptsByRoleMap;
    }

    public void setDimensionsByRoleMap(Map<String, List<Pair<String, String>>> dimensionsByRoleMap) {
        this.dimensionsByRoleMap = dimensionsByRoleMap;
    }

    public void setMembersByRoleMap(Map<String, Map<String, List<Pair<String, PresentationDefinitionRoleMember>>>> membersByRoleMap) {
        this.membersByRoleMap = membersByRoleMap;
    }

    public void setConceptObjsByRoleMap(Map<String, List<Pair<String, DimConcept>>> conceptObjsByRoleMap) {
        this.conceptObjsByRoleMap = conceptObjsByRoleMap;
    }

    /**
     * Fields are compared one by one in declaration order and the first mismatch returns false;
     * two fresh instances are equal because empty collections of the same kind compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PresentationDefinitionData)) return false;
        final PresentationDefinitionData other = (PresentationDefinitionData) o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // can refuse equality with a plain instance and keep equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$dimintRoleMap = this.getDimintRoleMap();
        final Object other$dimintRoleMap = other.getDimintRoleMap();
        // Null-safe comparison: two null fields count as equal, a null against a non-null counts
        // as unequal, otherwise the field's own equals decides.
        if (this$dimintRoleMap == null ? other$dimintRoleMap != null : !this$dimintRoleMap.equals(other$dimintRoleMap))
            return false;
        final Object this$conceptRoleMap = this.getConceptRoleMap();
        final Object other$conceptRoleMap = other.getConceptRoleMap();
        if (this$conceptRoleMap == null ? other$conceptRoleMap != null : !this$conceptRoleMap.equals(other$conceptRoleMap))
            return false;
        final Object this$roles = this.getRoles();
        final Object other$roles = other.getRoles();
        if (this$roles == null ? other$roles != null : !this$roles.equals(other$roles)) return false;
        final Object this$roleMap = this.getRoleMap();
        final Object other$roleMap = other.getRoleMap();
        if (this$roleMap == null ? other$roleMap != null : !this$roleMap.equals(other$roleMap)) return false;
        final Object this$tlbPdRoleMap = this.getTlbPdRoleMap();
        final Object other$tlbPdRoleMap = other.getTlbPdRoleMap();
        if (this$tlbPdRoleMap == null ? other$tlbPdRoleMap != null : !this$tlbPdRoleMap.equals(other$tlbPdRoleMap))
            return false;
        final Object this$conceptsByRoleMap = this.getConceptsByRoleMap();
        final Object other$conceptsByRoleMap = other.getConceptsByRoleMap();
        if (this$conceptsByRoleMap == null ? other$conceptsByRoleMap != null : !this$conceptsByRoleMap.equals(other$conceptsByRoleMap))
            return false;
        final Object this$dimensionsByRoleMap = this.getDimensionsByRoleMap();
        final Object other$dimensionsByRoleMap = other.getDimensionsByRoleMap();
        if (this$dimensionsByRoleMap == null ? other$dimensionsByRoleMap != null : !this$dimensionsByRoleMap.equals(other$dimensionsByRoleMap))
            return false;
        final Object this$membersByRoleMap = this.getMembersByRoleMap();
        final Object other$membersByRoleMap = other.getMembersByRoleMap();
        if (this$membersByRoleMap == null ? other$membersByRoleMap != null : !this$membersByRoleMap.equals(other$membersByRoleMap))
            return false;
        final Object this$conceptObjsByRoleMap = this.getConceptObjsByRoleMap();
        final Object other$conceptObjsByRoleMap = other.getConceptObjsByRoleMap();
        if (this$conceptObjsByRoleMap == null ? other$conceptObjsByRoleMap != null : !this$conceptObjsByRoleMap.equals(other$conceptObjsByRoleMap))
            return false;
        return true;
    }

    /**
     * Protected so a subclass can override it and narrow which objects it may be equal to; equals
     * calls it on the other object, not on this one.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PresentationDefinitionData;
    }

    @Override
    public int hashCode() {
        // The hash is built as result = result*59 + fieldHash over the nine fields in the order
        // equals uses, with 43 standing for a null field, and int arithmetic wraps silently on
        // overflow. For a fresh instance the first two steps give 1*59+0=59 and then 59*59+0=3481,
        // since an empty HashMap hashes to 0. Because the value depends on mutable collections, it
        // changes whenever any of them is modified, so an instance must not be changed while it
        // sits in a hash-based set or serves as a map key.
        final int PRIME = 59;
        int result = 1;
        final Object $dimintRoleMap = this.getDimintRoleMap();
        result = result * PRIME + ($dimintRoleMap == null ? 43 : $dimintRoleMap.hashCode());
        final Object $conceptRoleMap = this.getConceptRoleMap();
        result = result * PRIME + ($conceptRoleMap == null ? 43 : $conceptRoleMap.hashCode());
        final Object $roles = this.getRoles();
        result = result * PRIME + ($roles == null ? 43 : $roles.hashCode());
        final Object $roleMap = this.getRoleMap();
        result = result * PRIME + ($roleMap == null ? 43 : $roleMap.hashCode());
        final Object $tlbPdRoleMap = this.getTlbPdRoleMap();
        result = result * PRIME + ($tlbPdRoleMap == null ? 43 : $tlbPdRoleMap.hashCode());
        final Object $conceptsByRoleMap = this.getConceptsByRoleMap();
        result = result * PRIME + ($conceptsByRoleMap == null ? 43 : $conceptsByRoleMap.hashCode());
        final Object $dimensionsByRoleMap = this.getDimensionsByRoleMap();
        result = result * PRIME + ($dimensionsByRoleMap == null ? 43 : $dimensionsByRoleMap.hashCode());
        final Object $membersByRoleMap = this.getMembersByRoleMap();
        result = result * PRIME + ($membersByRoleMap == null ? 43 : $membersByRoleMap.hashCode());
        final Object $conceptObjsByRoleMap = this.getConceptObjsByRoleMap();
        result = result * PRIME + ($conceptObjsByRoleMap == null ? 43 : $conceptObjsByRoleMap.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints "null" for a null field and expands every nested collection
        // in full, so the output grows with the amount of data held.
        return "PresentationDefinitionData(dimintRoleMap=" + this.getDimintRoleMap() + ", conceptRoleMap=" + this.getConceptRoleMap() + ", roles=" + this.getRoles() + ", roleMap=" + this.getRoleMap() + ", tlbPdRoleMap=" + this.getTlbPdRoleMap() + ", conceptsByRoleMap=" + this.getConceptsByRoleMap() + ", dimensionsByRoleMap=" + this.getDimensionsByRoleMap() + ", membersByRoleMap=" + this.getMembersByRoleMap() + ", conceptObjsByRoleMap=" + this.getConceptObjsByRoleMap() + ")";
    }
}
