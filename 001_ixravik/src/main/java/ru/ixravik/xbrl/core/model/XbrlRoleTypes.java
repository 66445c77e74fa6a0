/*
 * Holds a mutable map of role types keyed by string, with Lombok-generated accessors.
 */
package ru.ixravik.xbrl.core.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Справочник ролей.
 */
@Data
public class XbrlRoleTypes {

  private Map<String, RoleType> roleTypeMap = new HashMap<>();

}
