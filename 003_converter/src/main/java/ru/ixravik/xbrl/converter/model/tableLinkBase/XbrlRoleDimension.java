/*
 * JPA entity for one dimension entry of a report role. Many rows may point to the same
 * XbrlReportRole and, optionally, to a FilterOpenAxis, each through a named foreign key. Lombok
 * @Data supplies the accessors, equals and hashCode.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Entity
@Table //таблица, содержащая перечень построчных измерений
@Data
public class XbrlRoleDimension {
    @Id
    @GeneratedValue
    private Long id;

    /**
     * The role reference is left out of JSON output, so a serialized dimension carries no role
     * data.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_ROLE_DIMENSION"))
    @JsonIgnore
    private XbrlReportRole xbrlReportRole;

    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_ROLE_DIMENSION_FILTER"))
    private FilterOpenAxis filterOpenAxis;

    private String dimension;

    /**
     * Stored by constant name: renaming a DimensionType constant leaves existing rows unreadable,
     * while reordering constants does no harm.
     */
    @Enumerated(EnumType.STRING)
    private DimensionType dimensionType;

}
