/*
 * Lombok data holder naming a role, an open-axis filter value, a dimension member with its axis
 * type, and hide and confirm flags.
 */
package ru.ixravik.xbrl.core.model.web.rest;

import lombok.Data;
import ru.ixravik.xbrl.core.model.enums.AxisType;

@Data
public class ToggleDTO {
    private String roleSystemId;
    private Long filterOpenAxisValueId;
    private String dimension;
    private String member;
    private AxisType memberType;
    private Boolean hide;
    private Boolean confirm;
}
