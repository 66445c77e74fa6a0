/*
 * Holds a role type's four string attributes; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package ru.ixravik.xbrl.converter.model;

import lombok.Data;

@Data
public class RoleType {
    private String definedIn;
    private String roleURI;
    private String definition;
    private String usedOn;
}
