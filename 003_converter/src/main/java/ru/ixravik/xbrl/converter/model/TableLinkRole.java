/*
 * Holds one table's name, label, top-level RoleFact trees and context set, with Lombok @Data
 * accessors. In JSON the context set is omitted, and the TableHeader's properties are unwrapped to
 * this object's own level rather than nested.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.web.rest.TableHeader;

@Data
public class TableLinkRole {
    private String name;
    private String label;
    private List<RoleFact> roleFactList = new LinkedList<>();
    /**
     * The LinkedHashSet keeps contexts in insertion order and drops duplicates.
     */
    @JsonIgnore
    private Set<String> contextSet = new LinkedHashSet<>();
    @JsonUnwrapped
    private TableHeader tableHeader;

    @Override
    public String toString() {
        return "TableLinkRole(" +
                "name=" + getName() +
                ", label=" + getLabel() +
                ", roleFactList=" + getRoleFactList() +
                ", contextSet=" + getContextSet() +
                ", tableHeader=" + getTableHeader() +
                ")";
    }
}
