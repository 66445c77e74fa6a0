/*
 * Holds one table from the table linkbase: its label, documentation, link role, role id, the node
 * structures of the X, Y and Z axes, the period list, the data cells, default dimensions,
 * enumerations and per-role dimension members. Every field is read and written through plain
 * getters and setters with no checks. The three maps start as empty HashMaps and the other fields
 * start as null. Getters return the stored references, so changing a returned map changes this
 * table.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import ru.ixravik.xbrl.core.model.XbrlDimension;

/**
 * Lombok builds equals and hashCode from every field, nested headers and maps included. Changing a
 * table after placing it in a hash-based set or map changes its hash.
 */
@EqualsAndHashCode
@ToString
public class TableLinkBase{
	private String label;
	private String documentation;
	/** xlink:role from <roleRef arcrole=”linkrole” />. */
	private String linkrole;
	/** 
	 * xlink:roleURI of the <roleType> element that corresponds to the table
in the table linkbase. */
	private String roleId;

	/** Структура узлов оси Х */
	private Header headerX;
	/** Структура узлов оси Y */
	private Header headerY;
	/** Структура узлов оси Z */
	private Header headerZ;
	
	/**
	 * Unlike the maps, this list starts as null until setPeriodList is called.
	 */
	private List<String> periodList;
	
	private DataCells data;
	
	/** Измерения по умолчанию: измерение - элемент.
	 * также {@link #xbrlRoleDimensionMemberMap} - это оси мемберов
	 * уже применительно к конкретной таблице.
	 */
	private Map<String, String> dimensionsDefault = new HashMap<>();
	private Map<String, List<EnumerateItem>> enumerations = new HashMap<String, List<EnumerateItem>>();
	
	private Map<String, List<XbrlDimension>> xbrlRoleDimensionMemberMap = new HashMap<>();
	
	public TableLinkBase() {}


	public String getLabel() {
		return label;
	}

	public String getDocumentation() {
		return documentation;
	}

	public String getLinkrole() {
		return linkrole;
	}

	public String getRoleId() {
		return roleId;
	}

	

	public Header getHeaderX() {
		return headerX;
	}

	public Header getHeaderY() {
		return headerY;
	}

	public Header getHeaderZ() {
		return headerZ;
	}

	

	public List<String> getPeriodList() {
		return periodList;
	}


	public DataCells getData() {
		return data;
	}

	

	/**
	 * Returns the live map rather than a copy.
	 */
	public Map<String, String> getDimensionsDefault() {
		return dimensionsDefault;
	}

	
	public Map<String, List<EnumerateItem>> getEnumerations() {
		return enumerations;
	}


	public Map<String, List<XbrlDimension>> getXbrlRoleDimensionMemberMap() {
		return xbrlRoleDimensionMemberMap;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setDocumentation(final String documentation) {
		this.documentation = documentation;
	}

	public void setLinkrole(final String linkrole) {
		this.linkrole = linkrole;
	}

	public void setRoleId(final String roleId) {
		this.roleId = roleId;
	}

	public void setHeaderX(final Header headerX) {
		this.headerX = headerX;
	}

	public void setHeaderY(final Header headerY) {
		this.headerY = headerY;
	}

	public void setHeaderZ(final Header headerZ) {
		this.headerZ = headerZ;
	}

	

	public void setPeriodList(final List<String> periodList) {
		this.periodList = periodList;
	}

	

	public void setData(final DataCells data) {
		this.data = data;
	}

	

	

	/**
	 * Replaces the map reference as given. Passing null makes the getter return null instead of an
	 * empty map.
	 */
	public void setDimensionsDefault(final Map<String, String> dimensionsDefault) {
		this.dimensionsDefault = dimensionsDefault;
	}

	

	public void setEnumerations(final Map<String, List<EnumerateItem>> enumerations) {
		this.enumerations = enumerations;
	}

	

	public void setXbrlRoleDimensionMemberMap(final Map<String, List<XbrlDimension>> xbrlRoleDimensionMemberMap) {
		this.xbrlRoleDimensionMemberMap = xbrlRoleDimensionMemberMap;
	}
}
