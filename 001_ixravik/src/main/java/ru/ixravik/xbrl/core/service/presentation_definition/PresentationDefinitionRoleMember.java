/*
 * Serializable Lombok data holder for one dimension member: its value, active flag, open-axis
 * filter id and axis type.
 */
package ru.ixravik.xbrl.core.service.presentation_definition;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.xbrl.core.model.enums.AxisType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PresentationDefinitionRoleMember implements Serializable {
  private String value;
  /**
   * Boxed Boolean, so it may be null as well as true or false.
   */
  private Boolean active;
  private Long filterOpenAxisValueId;//для открытых параметров
  private AxisType memberType;//Тип фиксированное/открытое
}
