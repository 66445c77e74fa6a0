/*
 * JPA entity whose only state is a composite key, so each row marks one member of one closed-axis
 * dimension as inactive for a role and filter view type. Lombok generates its accessors, and JAXB
 * reads fields directly.
 */
package ru.ixravik.xbrl.core.model.filter;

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

/**
 * Исключенные участники (members) закрытой оси для роли
 * и вида представления фильтра.
 */
@Entity
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleClosedAxisInactiveMember {
    /**
     * Created eagerly so a new entity's key parts can be set without a null check.
     */
    @EmbeddedId
    private RoleClosedAxisInactiveMemberId roleClosedAxisInactiveMemberId = new RoleClosedAxisInactiveMemberId();

    @Data
    @Embeddable
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleClosedAxisInactiveMemberId implements Serializable {

        private String roleSystemId;
        private String dimension;
        private String member;
        /**
         * Saved as the constant's name, so renaming a FilterViewType constant orphans stored rows.
         */
        @Enumerated(EnumType.STRING)
        private FilterViewType filterViewType;

    }

}
