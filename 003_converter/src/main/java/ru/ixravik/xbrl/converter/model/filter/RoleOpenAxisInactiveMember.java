/*
 * Database entity whose whole key is an embedded composite: a role system id, an open-axis filter
 * value id and a filter view type. Lombok generates the accessors, equals and hashCode.
 */
package ru.ixravik.xbrl.converter.model.filter;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class RoleOpenAxisInactiveMember {

    @EmbeddedId
    private RoleOpenAxisInactiveMemberId roleOpenAxisInactiveMemberId = new RoleOpenAxisInactiveMemberId();

    @Embeddable
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleOpenAxisInactiveMemberId implements Serializable {
        private String roleSystemId;
        private Long filterOpenAxisValueId;
        /**
         * Stored by name, so existing rows depend on the enum constant names staying the same.
         */
        @Enumerated(EnumType.STRING)
        private FilterViewType filterViewType;
    }
}
