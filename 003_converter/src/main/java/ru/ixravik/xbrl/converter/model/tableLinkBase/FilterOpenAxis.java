/*
 * JPA entity for an open filter axis, indexed by systemId, that owns its role dimensions and its
 * values through collections mapped by their filterOpenAxis field. Saving or deleting the axis
 * cascades to both lists. Only the values are written to JSON, and lookup by value and ordering by
 * title mirror the closed axis.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

import ru.ixravik.xbrl.converter.model.enums.AxisType;

@Entity
@Table(indexes = {
        @Index(name = "idx_filter_open_axis_system_id", columnList = "systemId")
}
)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@Data
public class FilterOpenAxis implements FilterAxis {
    @Id
    @GeneratedValue
    private Long id;
    private String systemId;
    private String domain;
    private String title;

    // Loaded lazily and left out of JSON output.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "filterOpenAxis", cascade = CascadeType.ALL)
    private List<XbrlRoleDimension> xbrlRoleDimensionList = new ArrayList<>();

    @JsonManagedReference
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "filterOpenAxis", cascade = CascadeType.ALL)
    private List<FilterOpenAxisValue> axisMemberList = new LinkedList<>();

    // Not stored in the table and fixed to OPEN.
    @Transient
    private final AxisType axisType = AxisType.OPEN;

    public Optional<FilterOpenAxisValue> findValue(String value) {
        return axisMemberList.stream().filter(it -> {
            // The match is exact and case-sensitive, the first member in list order wins, and a
            // member with a null value throws NullPointerException.
            return it.getValue().equals(value);
        }).findFirst();
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof FilterAxis) {
            return title.compareTo(((FilterAxis) o).getTitle());
        }
        return -1;
    }
}
