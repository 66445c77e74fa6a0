/*
 * JPA entity with one row per pairing of a role system id and a fact guid, indexed on both columns
 * together so lookups by role then guid can use the index.
 */
package ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;

/**
 * Links a roleSystemId to a fact (value) identified by guid
 */

@Data
@Entity
@Table(indexes = @Index(columnList = "roleSystemId,guid", name = "idx_xbrl_valuerole_rolesystemid_guid"))
public class XbrlValueRole {

    /**
     * No generation strategy is declared, so the id must be set before the row is persisted.
     */
    @Id
    private String id;

    private String roleSystemId;

    @Column
    private String guid;

    /**
     * Read-only mapping of the guid column: only the guid field writes the join value, and setting
     * xbrlValue alone leaves the stored guid unchanged.
     */
    @ManyToOne
    @JoinColumn(name = "guid", referencedColumnName = "guid", insertable = false, updatable = false)
    private XbrlValue xbrlValue;

}
