/*
 * JPA entity for one role of an XBRL report. It holds the role's title, documentation and
 * identifiers, lazy links to the owning report, periods, dimensions and aspect node members, and
 * large JSON text columns with serialized structures. unpackTableLinkBaseStructure turns the
 * stored static structure JSON back into an object on demand. Two transient fields hold filter
 * axes and grouped members built at runtime, which are never saved. Equality and hashing use the
 * id, systemId and owning report id, so roles from different reports never compare equal.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlRoleDimension;

@Table(indexes = {@Index(name = "idx_systemid",  columnList="systemId")})
@NoArgsConstructor
@Data
@Entity
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlReportRole {
    @Id
    @GeneratedValue
    private Long id;
    @Column(length = 4096)
    private String title;
    @Column(length = 4096)
    private String documentation;
    private String systemId;
    private String roleId;

    // The owning report is left out of JSON output, XML binding and toString, so serializing or
    // printing a role does not walk back into its report.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name="FK_XBRL_REPORT_ROLE"))
    @JsonBackReference
    @XmlTransient
    @ToString.Exclude
    private XbrlReport xbrlReport;
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReportRole")
    private List<XbrlRolePeriod> periodList = new ArrayList<>();
    // Dimensions and members are owned by the role: saving or deleting the role cascades to them,
    // and removing one from the list deletes its row.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReportRole", cascade = CascadeType.ALL, orphanRemoval=true)
    private List<XbrlRoleDimension> xbrlRoleDimensionList = new ArrayList<>();
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReportRole", cascade = CascadeType.ALL, orphanRemoval=true)
    private List<AspectNodeMember> aspectNodeMembers = new ArrayList<>();

    // Large text columns; staticStructureJson is the one parsed by unpackTableLinkBaseStructure.
    @Lob
    private String json;
    @Lob
    private String staticStructureJson;
    @Lob
    private String roleCellsJson;

    // Not persisted; it is still written to JSON under the name filterAxisList.
    @JsonProperty("filterAxisList")
    @Transient
    public List<FilterAxis> filterAxisList = new ArrayList<FilterAxis>();

    // Not persisted and not bound to XML; it groups members by a string key in memory only.
    @XmlTransient
    @Transient
    public Map<String, List<AspectNodeMember>> aspectNodeMemberHashMap = new HashMap<String, List<AspectNodeMember>>();

    public XbrlReportRole(Long id) {
        this.id = id;
    }

    // Title and systemId joined by a space, e.g. "Balance" and "R1" give "Balance R1"; a null part
    // shows as "null".
    public String getCompareString(){
        return getTitle() + " " + getSystemId();
    }

    // A new ObjectMapper is created on each call. On an IOException the stack trace is printed and
    // null is returned, so callers must handle a null result.
    public TableLinkBaseStructure unpackTableLinkBaseStructure(){
        ObjectMapper mapper = new ObjectMapper();
        TableLinkBaseStructure tableLinkBaseStructure = null;

        try {
            tableLinkBaseStructure = mapper.readValue(this.getStaticStructureJson(), TableLinkBaseStructure.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tableLinkBaseStructure;

    }

    // Ids and systemIds must match, with two nulls counting as a match. Owning reports are then
    // compared by id: ids 7 and 7 give true, while a report on one side and none on the other
    // gives false.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XbrlReportRole that = (XbrlReportRole) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (systemId != null ? !systemId.equals(that.systemId) : that.systemId != null) return false;
        if (xbrlReport != null && that.xbrlReport != null) return xbrlReport.getId() != null ? xbrlReport.getId().equals(that.xbrlReport.getId()) : that.xbrlReport.getId() == null;
        else if (xbrlReport == null && that.xbrlReport == null) return true;
        else {
            return false;
        }

    }

    // Combines the same three values as equals, with null counting as 0, so roles that are equal
    // also hash equal.
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (systemId != null ? systemId.hashCode() : 0);
        result = 31 * result + (xbrlReport != null && xbrlReport.getId() != null ? xbrlReport.getId().hashCode() : 0);
        return result;
    }
}
