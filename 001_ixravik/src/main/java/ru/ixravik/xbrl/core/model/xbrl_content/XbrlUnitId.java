/*
 * Composite key embedded in XbrlUnit, pairing a unit id with its report id; Lombok's equals and
 * hashCode compare both fields.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class XbrlUnitId implements Serializable{
    private String unitId;
    private Long xbrlReportId;
}
