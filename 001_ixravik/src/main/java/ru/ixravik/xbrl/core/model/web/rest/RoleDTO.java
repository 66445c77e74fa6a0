/*
 * Holds two sets of role identifiers and reports whether both are empty; duplicates within each
 * set collapse.
 */
package ru.ixravik.xbrl.core.model.web.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RoleDTO {
    private Set<String> pdRoles = new HashSet<>();
    private Set<String> tblRoles = new HashSet<>();

    /**
     * Kept out of JSON so the derived check is not written as a property; a new instance returns
     * true.
     */
    @JsonIgnore
    public boolean isRolesEmpty() {
        return pdRoles.isEmpty() && tblRoles.isEmpty();
    }
}
