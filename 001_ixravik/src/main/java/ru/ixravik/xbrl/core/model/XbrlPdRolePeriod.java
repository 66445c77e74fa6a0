/*
 * Records a link between a role system id and a period id as a JPA entity whose only state is that
 * composite key.
 */
package ru.ixravik.xbrl.core.model;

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

@Data
@Entity
@Table
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlPdRolePeriod {

    /**
     * A Serializable embeddable key; the Lombok equals and hashCode over both fields give the
     * value equality that JPA needs for composite ids.
     */
    @Embeddable
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class XbrlPdRolePeriodId implements Serializable{
        private String roleSystemId;
        private Long xbrlPeriodId;
    }

    /**
     * Built up front so that, after the no-arg constructor, the key is never null.
     */
    @EmbeddedId
    private XbrlPdRolePeriodId xbrlPdRolePeriodId= new XbrlPdRolePeriodId();

}
