/*
 * JPA entity, also mapped to XML by field, whose only state is an embedded composite key of a role
 * system id and a period id, so each row holds one role-period pairing.
 */
package ru.ixravik.xbrl.converter.model;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class XbrlPdRolePeriod {
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Embeddable
    public static class XbrlPdRolePeriodId implements Serializable {
        private String roleSystemId;
        private Long xbrlPeriodId;
    }
    /**
     * Created up front, so callers can set both key parts without a null check.
     */
    @EmbeddedId
    private XbrlPdRolePeriodId xbrlPdRolePeriodId = new XbrlPdRolePeriodId();
}
