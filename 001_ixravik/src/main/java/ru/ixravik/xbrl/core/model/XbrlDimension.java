/*
 * Persists one XBRL dimension and member pair with their labels, a parent link, and the role and
 * header cell it belongs to, as a JPA entity that Jackson also serializes. Lombok supplies the
 * accessors, equals, hashCode and the no-arg and all-args constructors. Two table indexes serve
 * lookups by dimension alone or by role together with dimension.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(indexes = {
        @Index(name = "idx_xbrl_dimension_dim_int", columnList = "dimInt"),
        @Index(name = "idx_xbrl_dimension_dim_int_role", columnList = "roleSystemId,dimInt")
})
public class XbrlDimension {

    @Id
    private String id;

    // Each of the four dimension, member and label columns is sized to 8096 characters.
    @Column(length = 8096)
    private String dimInt;
    @Column(length = 8096)
    private String dimIntLabel;
    @Column(length = 8096)
    private String memInt;
    @Column(length = 8096)
    private String memIntLabel;

    private String parentId;

    private String roleSystemId;
    private String headerCellId;

    // Sort position kept only in memory: it is not stored in the table and is left out of JSON.
    @Transient
    @JsonIgnore
    private long order;

    // Leaves roleSystemId and headerCellId null and order at zero.
    public XbrlDimension(String id, String dimInt, String dimIntLabel, String memInt, String memIntLabel, String parentId) {
        this.id = id;
        this.dimInt = dimInt;
        this.dimIntLabel = dimIntLabel;
        this.memInt = memInt;
        this.memIntLabel = memIntLabel;
        this.parentId = parentId;
    }

    // Copies id, dimension, parent, role and header cell; memInt, memIntLabel and order keep their
    // defaults.
    public XbrlDimension(XbrlDimension xbrlDimension){
        this.id =xbrlDimension.id;
        this.dimInt =xbrlDimension.dimInt;
        this.dimIntLabel =xbrlDimension.dimIntLabel;
        this.parentId =xbrlDimension.parentId;
        this.roleSystemId =xbrlDimension.roleSystemId;
        this.headerCellId =xbrlDimension.headerCellId;
    }

    // Written by hand so that @JsonIgnore also sits on the setter, which stops incoming JSON from
    // setting order.
    @JsonIgnore
    public void setOrder(long order) {
        this.order = order;
    }
}
