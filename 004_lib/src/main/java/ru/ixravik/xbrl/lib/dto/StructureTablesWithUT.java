/*
 * Map of tables keyed by string, also readable from a JSON key "Value"; starts empty.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.HashMap;

public class StructureTablesWithUT {
    @JsonAlias({"Value"})
    public HashMap<String, TreeBasedTable> treeBasedTableHashMap = new HashMap<>();
}
