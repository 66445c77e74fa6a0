/*
 * Persists one role of an XBRL report as a JPA entity, linked to its parent XbrlReport and owning
 * child rows for periods, dimensions, aspect node members and default-value controls. Large
 * structures are held as JSON text in LOB columns, and unpackTableLinkBaseStructure rebuilds a
 * TableLinkBaseStructure from the static structure text on demand. Transient fields carry data
 * built or received at runtime, such as the visibility control, filter axes and the aspect node
 * member map, which are never written to the database. Equality and hashing rest on the id,
 * systemId and the parent report's id, so they change as these are assigned.
 */
package ru.ixravik.xbrl.core.model;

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

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

import ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl.DefaultValuesControl;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlRoleDimension;

/**
 * The index serves lookups by systemId; with FIELD access, JAXB reads fields directly, so the
 * XmlTransient marks below act on fields, not getters.
 */
@Entity
@Table(indexes = {@Index(name = "idx_systemid", columnList="systemId")}) // Создание индекса по полю systemid
@XmlAccessorType(XmlAccessType.FIELD)
public class XbrlReportRole {

    @Id
    @GeneratedValue
    private Long id;

    // Title and documentation allow up to 4096 characters; the other String columns keep the
    // provider's default length.
    @Column(length = 4096)
    private String title;

    @Column(length = 4096)
    private String documentation;

    private String systemId;

    private String roleId;

    // Owning side of the role-to-report link, loaded lazily; JsonBackReference leaves it out of
    // JSON output, so serializing a report with its roles does not loop back through each role.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_ROLE"))
    @JsonBackReference
    @XmlTransient
    private XbrlReport xbrlReport;

    // No cascade is set, so period rows are saved and removed on their own; the role only reads
    // them through their xbrlReportRole column.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReportRole" )
    private List<XbrlRolePeriod> periodList = new ArrayList<>();

    // Saving or deleting the role cascades to its dimensions, but taking one out of this list
    // leaves its row in place, as orphanRemoval is not set.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReportRole", cascade = CascadeType.ALL)
    private List<XbrlRoleDimension> xbrlRoleDimensionList = new ArrayList<>();

    // With orphanRemoval, a member taken out of this list is deleted on flush; edit the managed
    // list in place, since Hibernate rejects an orphan-removal collection whose reference has been
    // swapped for a new one.
    @JsonIgnore
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlReportRole", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<AspectNodeMember> aspectNodeMembers = new ArrayList<>();

    // Loaded eagerly through LazyCollection FALSE; unlike the other lists it has no initializer,
    // so it is null on a new role until Hibernate or the setter fills it.
    @JsonIgnore
    @OneToMany( mappedBy = "xbrlReportRole", cascade = CascadeType.ALL, orphanRemoval = true)
    @LazyCollection(LazyCollectionOption.FALSE)
    private List<DefaultValuesControl> defaultValuesControls;

    // LOB text columns hold serialized structures; staticStructureJson is the input read by
    // unpackTableLinkBaseStructure.
    @Lob
    private String json;

    @Lob
    private String staticStructureJson;

    @Lob
    private String roleCellsJson;

    // Exchanged as visibilityControl in JSON but never stored.
    @JsonProperty("visibilityControl")
    @Transient
    VisibilityControlRole visibilityControlRole;

    // Public and transient, so callers may fill or replace it directly; it starts as an empty list
    // and travels in JSON as filterAxisList.
    @JsonProperty("filterAxisList")
    @Transient
    public List<FilterAxis> filterAxisList = new ArrayList<>();

    // Хранение иерархии элементов с разными ролями в рамках aspect node
    @XmlTransient
    @Transient
    public Map<String, List<AspectNodeMember>> aspectNodeMemberHashMap = new HashMap<>();

    public XbrlReportRole() {

    }

    // Only the id is set; the list fields keep their empty initializers and defaultValuesControls
    // stays null.
    public XbrlReportRole(Long id) {
        this.id = id;
    }



    // Joins title and systemId with a space; a null part prints as the text null, so title T1 with
    // no systemId gives T1 null.
    public String getCompareString() {
        return getTitle() + " " + getSystemId();
    }

    /**
     * Преобразует JSON-строку обратно в структуру TableLinkBaseStructure.
     *
     * @return Объект TableLinkBaseStructure, полученный из JSON-строки
     */
    public TableLinkBaseStructure unpackTableLinkBaseStructure() {
        // Создаём ObjectMapper для десериализации JSON
        ObjectMapper mapper = new ObjectMapper();
        // Starts as null so that a parse failure returns null; only IOException is caught, and in
        // that case its stack trace is printed and no error reaches the caller.
        TableLinkBaseStructure tableLinkBaseStructure = null;
        try {
            // Десериализуем JSON-строку в объект TableLinkBaseStructure
            tableLinkBaseStructure = mapper.readValue(this.getStaticStructureJson(), TableLinkBaseStructure.class);
        } catch (IOException e) {
            // Выводим стек вызовов при ошибке десериализации
            e.printStackTrace();
        }
        // Возвращаем полученный объект или null, если произошла ошибка
        return tableLinkBaseStructure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XbrlReportRole that = (XbrlReportRole) o;

        // Ids must match and systemIds must match, with null matching only null.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (systemId != null ? !systemId.equals(that.systemId) : that.systemId != null) return false;
        // When both roles have a report, only the report ids are compared, so two distinct report
        // objects with the same id count as equal.
        if (xbrlReport != null && that.xbrlReport != null) {
            return xbrlReport.getId() != null ? xbrlReport.getId().equals(that.xbrlReport.getId()) : that.xbrlReport.getId() == null;
        }
        // Reached when at least one report is null; the roles are equal only if both lack a
        // report.
        return xbrlReport == null && that.xbrlReport == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three values equals checks, using 31 as multiplier and 0 for nulls;
        // for id 1, no systemId and no report: 31*1+0 = 31, then 31*31+0 = 961. The generated id
        // changes this value once a new role is saved.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (systemId != null ? systemId.hashCode() : 0);
        result = 31 * result + (xbrlReport != null && xbrlReport.getId() != null ? xbrlReport.getId().hashCode() : 0);
        return result;
    }

    public Long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDocumentation() {
        return this.documentation;
    }

    public String getSystemId() {
        return this.systemId;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public XbrlReport getXbrlReport() {
        return this.xbrlReport;
    }

    public List<XbrlRolePeriod> getPeriodList() {
        return this.periodList;
    }

    public List<XbrlRoleDimension> getXbrlRoleDimensionList() {
        return this.xbrlRoleDimensionList;
    }

    public List<AspectNodeMember> getAspectNodeMembers() {
        return this.aspectNodeMembers;
    }

    public List<DefaultValuesControl> getDefaultValuesControls() {
        return this.defaultValuesControls;
    }

    public String getJson() {
        return this.json;
    }

    public String getStaticStructureJson() {
        return this.staticStructureJson;
    }

    public String getRoleCellsJson() {
        return this.roleCellsJson;
    }

    public VisibilityControlRole getVisibilityControlRole() {
        return this.visibilityControlRole;
    }

    public List<FilterAxis> getFilterAxisList() {
        return this.filterAxisList;
    }

    public Map<String, List<AspectNodeMember>> getAspectNodeMemberHashMap() {
        return this.aspectNodeMemberHashMap;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setDocumentation(final String documentation) {
        this.documentation = documentation;
    }

    public void setSystemId(final String systemId) {
        this.systemId = systemId;
    }

    public void setRoleId(final String roleId) {
        this.roleId = roleId;
    }

    public void setXbrlReport(final XbrlReport xbrlReport) {
        this.xbrlReport = xbrlReport;
    }

    public void setPeriodList(final List<XbrlRolePeriod> periodList) {
        this.periodList = periodList;
    }

    // JsonIgnore on the setter keeps JSON input from filling this list, in line with the
    // JsonIgnore on the field.
    @JsonIgnore
    public void setXbrlRoleDimensionList(final List<XbrlRoleDimension> xbrlRoleDimensionList) {
        this.xbrlRoleDimensionList = xbrlRoleDimensionList;
    }

    @JsonIgnore
    public void setAspectNodeMembers(final List<AspectNodeMember> aspectNodeMembers) {
        this.aspectNodeMembers = aspectNodeMembers;
    }

    @JsonIgnore
    public void setDefaultValuesControls(final List<DefaultValuesControl> defaultValuesControls) {
        this.defaultValuesControls = defaultValuesControls;
    }

    public void setJson(final String json) {
        this.json = json;
    }

    public void setStaticStructureJson(final String staticStructureJson) {
        this.staticStructureJson = staticStructureJson;
    }

    public void setRoleCellsJson(final String roleCellsJson) {
        this.roleCellsJson = roleCellsJson;
    }

    // Pairs with the field's JsonProperty so incoming visibilityControl JSON fills this transient
    // field.
    @JsonProperty("visibilityControl")
    public void setVisibilityControlRole(final VisibilityControlRole visibilityControlRole) {
        this.visibilityControlRole = visibilityControlRole;
    }

    @JsonProperty("filterAxisList")
    public void setFilterAxisList(final List<FilterAxis> filterAxisList) {
        this.filterAxisList = filterAxisList;
    }

    public void setAspectNodeMemberHashMap(final Map<String, List<AspectNodeMember>> aspectNodeMemberHashMap) {
        this.aspectNodeMemberHashMap = aspectNodeMemberHashMap;
    }

    @Override
    public String toString() {
        // Prints every collection and all three LOB texts, so the output can be large, and on a
        // role no longer attached to a session the lazy lists can throw while being read.
        return "XbrlReportRole(id=" + this.getId() + ", title=" + this.getTitle() + ", documentation=" + this.getDocumentation() + ", systemId=" + this.getSystemId() + ", roleId=" + this.getRoleId() + ", periodList=" + this.getPeriodList() + ", xbrlRoleDimensionList=" + this.getXbrlRoleDimensionList() + ", aspectNodeMembers=" + this.getAspectNodeMembers() + ", defaultValuesControls=" + this.getDefaultValuesControls() + ", json=" + this.getJson() + ", staticStructureJson=" + this.getStaticStructureJson() + ", roleCellsJson=" + this.getRoleCellsJson() + ", visibilityControlRole=" + this.getVisibilityControlRole() + ", filterAxisList=" + this.getFilterAxisList() + ", aspectNodeMemberHashMap=" + this.getAspectNodeMemberHashMap() + ")";
    }
}
