/*
 * Database entity whose whole key is an embedded composite. The key records that a member of a
 * dimension is inactive for one role system id and one filter view type. Lombok generates the
 * accessors, equals and hashCode.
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
public class RoleClosedAxisInactiveMember {

    /**
     * The key is created eagerly, so its parts can be set on a new instance without first creating
     * the key.
     */
    @EmbeddedId
    private RoleClosedAxisInactiveMemberId roleClosedAxisInactiveMemberId = new RoleClosedAxisInactiveMemberId();

    @Embeddable
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleClosedAxisInactiveMemberId implements Serializable {
        private String roleSystemId;
        private String dimension;
        private String member;
        /**
         * Stored as the constant's name, so renaming a FilterViewType constant leaves existing
         * rows unreadable.
         */
        @Enumerated(EnumType.STRING)
        private FilterViewType filterViewType;
    }
}
