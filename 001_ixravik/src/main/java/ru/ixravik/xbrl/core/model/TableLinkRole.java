/*
 * Table of role facts with a name and label. Its header's properties are inlined into JSON and its
 * context set is left out.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import ru.ixravik.xbrl.core.model.web.rest.TableHeader;

@Data
public class TableLinkRole {
    private String name;
    private String label;
    private List<RoleFact> roleFactList = new LinkedList<>();

    @JsonIgnore
    private Set<String> contextSet = new LinkedHashSet<>();

    /**
     * Header fields appear at the same JSON level as name and label, not under a nested key.
     */
    @JsonUnwrapped
    private TableHeader tableHeader;
}
