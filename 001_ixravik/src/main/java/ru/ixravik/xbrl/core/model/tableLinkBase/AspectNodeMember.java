/*
 * JPA entity holding one dimension member of a table aspect node, stored with its dimension,
 * closed member label and value, and linked many-to-one to an open axis filter value and a report
 * role; both links are excluded from JSON output.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import ru.ixravik.xbrl.core.model.XbrlReportRole;

/**
 *
 * Значения измерений таблицы
 *
 */
@Entity
@Table(indexes = @Index(name = "idx_aspect_node_member_dimension", columnList = "dimension, closedMemberValue"))
@Data
public class AspectNodeMember {
    /**
     * Key assigned by the persistence provider on save.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(length = 4096)
    private String hash;
    @Column(length = 8192)
    private String commonId;
    /**
     * Leads the class-level composite index with closedMemberValue, so lookups by dimension alone
     * or by both columns use it.
     */
    @Column(length = 8096)
    private String dimension;
    @Column(length = 8096)
    private String closedMemberLabel;
    @Column(length = 8096)
    private String closedMemberValue;
    /**
     * Many members may share one filter value; the foreign key constraint name is fixed
     * explicitly.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_FILTER_OPEN_AXIS_VALUE_ASPECT_NODE_MEMBER"))
    @JsonIgnore
    private FilterOpenAxisValue filterOpenAxisValue;
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_ROLE_ASPECT_NODE_MEMBER"))
    @JsonIgnore
    private XbrlReportRole xbrlReportRole;
    /**
     * Without a column annotation it is still persisted with default mapping, but hidden from
     * JSON.
     */
    @JsonIgnore
    private String axisId;
}
