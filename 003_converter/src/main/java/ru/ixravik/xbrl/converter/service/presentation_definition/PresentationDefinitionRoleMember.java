/*
 * Serializable Lombok data holder pairing a string value with an active flag, a filter id and an
 * axis type; all fields use reference types, so each may be null.
 */
package ru.ixravik.xbrl.converter.service.presentation_definition;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.xbrl.converter.model.enums.AxisType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PresentationDefinitionRoleMember implements Serializable {
    private String value;
    private Boolean active;
    private Long filterOpenAxisValueId;
    private AxisType memberType;
}
