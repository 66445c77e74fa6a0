package ru.ixravik.xbrl.core.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Значение (член) открытой оси фильтра. The native SQL in XbrlFilterOpenAxisMemberServiceImpl
 * reads the columns id, value and filterOpenAxis_id.
 * Equality, hashing and printing leave out the axis and the aspect node members, which point back
 * here.
 */
@Entity
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true, exclude = {"filterOpenAxis", "aspectNodeMemberList"})
@ToString(exclude = {"filterOpenAxis", "aspectNodeMemberList"})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class FilterOpenAxisValue extends FilterAxisValue {
    @Id
    @GeneratedValue
    private Long id;

    @Column(length = 8096)
    private String value;

    @JsonBackReference
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_FILTER_OPEN_AXIS_VALUE_AXIS"))
    private FilterOpenAxis filterOpenAxis;

    // Deleting a value deletes the aspect node members that use it.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "filterOpenAxisValue", cascade = CascadeType.ALL)
    private List<AspectNodeMember> aspectNodeMemberList = new ArrayList<>();

    /**
     * Активность члена для текущей роли; not stored.
     */
    @Transient
    private boolean active;

    public FilterOpenAxisValue(String value) {
        this.value = value;
    }
}
