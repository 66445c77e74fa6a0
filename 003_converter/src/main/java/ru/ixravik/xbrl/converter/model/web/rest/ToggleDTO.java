/*
 * Carries one toggle request for a dimension member within a role, with boxed hide and confirm
 * flags that may be null.
 */
package ru.ixravik.xbrl.converter.model.web.rest;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.enums.AxisType;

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
