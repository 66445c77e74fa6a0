package ru.ixravik.xbrl.converter.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * класс, содержащий в себе явные аналитики для {@link XbrlFact}
 */
@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(indexes = {
        @Index(name = "idx_xbrl_dimension_dim_int", columnList = "dimInt"),
        @Index(name = "idx_xbrl_dimension_dim_int1", columnList = "dimInt,memInt"),
        @Index(name = "idx_xbrl_dimension_dim_int_role", columnList = "roleSystemId,dimInt")
})
public class XbrlDimension implements Comparable<XbrlDimension> {
    /**
     * идентификатор значения измерения
     */
    @Id
    private String id;
    /**
     * Измерение (например, ifrs-full:ClassesOfContractualRightsMember)
     */
    @Column(length = 8096)
    private String dimInt;
    /**
     * лейбл {@link #dimInt}
     */
    @Column(length = 8096)
    private String dimIntLabel;
    /**
     * Элемент измерения (например, ifrs-full:ContractualRightsToReceiveCashOrAnotherFinancialAssetMember)
     */
    @Column(length = 8096)
    private String memInt;
    /**
     * лейбл {@link #memInt}
     */
    @Column(length = 8096)
    private String memIntLabel;
    /**
     * идентификатор родительского значения измерения
     */
    private String parentId;
    /**
     * идентификатор роли (таблицы)
     */
    private String roleSystemId;
    /**
     * ячейка  {@link XbrlTable#matrix} над {@link XbrlDimension}
     */
    private String headerCellId;
    /**
     * значение {@link RelationshipLinkRole#order}
     */
    private Double order1;

    // memInt and memIntLabel are not copied and stay null in the new instance; every other field
    // is taken from the source.
    public XbrlDimension(XbrlDimension xbrlDimension) {
        this.id = xbrlDimension.id;
        this.dimInt = xbrlDimension.dimInt;
        this.dimIntLabel = xbrlDimension.dimIntLabel;
        this.parentId = xbrlDimension.parentId;
        this.roleSystemId = xbrlDimension.roleSystemId;
        this.headerCellId = xbrlDimension.headerCellId;
        this.order1 = xbrlDimension.order1;
    }

    // roleSystemId, headerCellId and order1 stay null, so compareTo places such a dimension ahead
    // of any dimension that has order1.
    public XbrlDimension(String id, String dimInt, String dimIntLabel, String memInt, String memIntLabel, String parentId) {
        this.id = id;
        this.dimInt = dimInt;
        this.dimIntLabel = dimIntLabel;
        this.memInt = memInt;
        this.memIntLabel = memIntLabel;
        this.parentId = parentId;
    }

    @Override
    public int compareTo(XbrlDimension o) {
        // A receiver without order1 sorts before a dimension that has order1 and equal to one
        // that has none.
        if (this.order1 == null) {
            return o.getOrder1() == null ? 0 : -1;
        } else if (o.getOrder1() == null) {
            return 1;
        } else {
            // Numeric order of order1 values, e.g. 1.0 comes before 2.5.
            return order1.compareTo(o.getOrder1());
        }
    }
}
