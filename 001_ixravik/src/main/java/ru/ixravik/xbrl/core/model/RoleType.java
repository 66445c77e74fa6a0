/*
 * Plain data holder for a role type's URI, definition and usage.
 */
package ru.ixravik.xbrl.core.model;

import lombok.Data;

@Data
public class RoleType {

    private String definedIn;
    private String roleURI;
    private String definition;
    private String usedOn;

}
