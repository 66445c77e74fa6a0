/*
 * Typed member DTO that adds a domain qualified name to the inherited dimension. It fills an unset
 * TypeValue prefixed name and type using namespace prefixes found in a table.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;

@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TMember extends Member {
    @JsonProperty("domain")
    @JsonAlias({"Domain"})
    public StorageXmlQualifiedName domain;

    @Override
    public void fillPrefixes(TypeValue typeValue, String axeName, TreeBasedTable treeBasedTable) {

        boolean isShortDomain = domain.name.equals(typeValue.getType());
        boolean isShortDim = dimension.name.equals(axeName);
        String dimensionPrefix = "";
        String domainPrefix = "";
        // When several prefixes share a namespace, the last one visited wins; no match leaves an
        // empty prefix.
        for (String prefix : treeBasedTable.namespaces.keySet()) {
            if (treeBasedTable.namespaces.get(prefix).equals(dimension.namespace)) {
                dimensionPrefix = prefix;
            }
            if (treeBasedTable.namespaces.get(prefix).equals(domain.namespace)) {
                domainPrefix = prefix;
            }
        }
        if(typeValue.getPrefixedName().isEmpty()){
            // A name that differs from the dimension's loses its text up to the first underscore,
            // so "ab_Axis" gives "p:Axis"; with no underscore, the whole name stays.
            typeValue.setPrefixedName(dimensionPrefix + ":" + (isShortDim ? axeName : axeName.substring(axeName.indexOf("_") + 1)));
            typeValue.setType(domainPrefix + ":" + (isShortDomain ? typeValue.getType() : typeValue.getType().substring(typeValue.getType().indexOf("_") + 1)));
        }
    }
}
