/*
 * Composite JPA key embedded in entities, made of a context id string and a report id. The pair
 * identifies one XbrlContext.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Xbrl context id.
 * Эти два поля однозначно идентифицируют XbrlContext
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class XbrlContextId implements Serializable {

    @Column(length = 8092)
    private String contextId;

    /**
     * The same contextId may appear in several reports, so both fields are needed.
     */
    private Long xbrlReportId;

    /**
     * Both fields are compared. hashCode combines the same two fields with the 31 multiplier, so
     * it stays consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XbrlContextId that = (XbrlContextId) o;

        if (!contextId.equals(that.contextId)) return false;
        return xbrlReportId.equals(that.xbrlReportId);
    }

    @Override
    public int hashCode() {
        int result = contextId.hashCode();
        result = 31 * result + xbrlReportId.hashCode();
        return result;
    }
}
