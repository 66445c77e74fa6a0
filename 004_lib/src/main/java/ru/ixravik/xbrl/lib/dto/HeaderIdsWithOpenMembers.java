/*
 * Jackson target with no fields; all JSON content is ignored.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderIdsWithOpenMembers {
}
