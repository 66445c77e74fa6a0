/*
 * JPA entity holding only a composite key, so each row marks one open-axis value, by numeric id,
 * as inactive for a role and filter view type. Lombok and JAXB handle access as in the closed-axis
 * entity.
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
 * Исключенные значения открытой оси для роли
 * и вида представления фильтра.
 */
@Entity
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleOpenAxisInactiveMember {
    /**
     * Initialised up front so key parts can be set on a fresh entity.
     */
    @EmbeddedId
    private RoleOpenAxisInactiveMemberId roleOpenAxisInactiveMemberId = new RoleOpenAxisInactiveMemberId();

    @Data
    @Embeddable
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RoleOpenAxisInactiveMemberId implements Serializable {

        private String roleSystemId;
        /**
         * Unlike the closed-axis key, which names dimension and member as strings, this points to
         * a stored value by id.
         */
        private Long filterOpenAxisValueId;
        @Enumerated(EnumType.STRING)
        private FilterViewType filterViewType;

    }

}
