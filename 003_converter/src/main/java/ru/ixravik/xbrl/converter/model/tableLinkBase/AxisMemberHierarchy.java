/*
 * Models a tree of table axis nodes in which each node holds aspect data and child nodes, and
 * derives facts from the whole tree. The public iterate visits every node pre-order.
 * findDimensionsOfAspectNodes and findDimensionPatterns each fold that walk into one collection.
 * printDimensions recurses on its own to write the tree to standard output with growing indent.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class AxisMemberHierarchy {
    private String axis;
    private String label;
    private String id;
    private String hash;
    /**
     * Nodes start as RULE unless set otherwise, and only ASPECT nodes feed
     * findDimensionsOfAspectNodes.
     */
    private NodeType nodeType = NodeType.RULE;
    private List<String> childAspectNodes;
    /**
     * Child nodes are visited in this list order both by the walk and by the printout.
     */
    private List<AxisMemberHierarchy> axisMemberHierarchyList = new LinkedList<>();
    private List<AspectData> aspectDataList = new ArrayList<>();
    private boolean abstractNode;
    private String nodeTagSelector;
    private String definitionNodeId;
    private String parentDefinitionNodeId;
    private String unitRole;
    private String rcCode;
    private String labelId;
    private List<List<String>> zGroupLists;
    private List<List<AspectData>> zGroupListsData;

    /**
     * Starts the walk at this node with an empty ancestor list, so the root sees no parents.
     */
    public void iterate(BiConsumer<AxisMemberHierarchy, List<AxisMemberHierarchy>> consumer) {
        iterate(consumer, new ArrayList<>());
    }

    // Depth-first walk; each node is passed along with the chain of its ancestors
    private void iterate(BiConsumer<AxisMemberHierarchy, List<AxisMemberHierarchy>> consumer, List<AxisMemberHierarchy> parents) {
        // The node reaches the consumer before any of its children, so a parent is always seen
        // first.
        consumer.accept(this, parents);
        // A fresh copy for each node leaves the caller's list unchanged, but all children of one
        // node share this copy, so a consumer that edits it affects later siblings.
        List<AxisMemberHierarchy> newParents = new ArrayList<>();
        newParents.addAll(parents);
        newParents.add(this);
        axisMemberHierarchyList.forEach((AxisMemberHierarchy it) -> it.iterate(consumer, newParents));
    }

    public Set<String> findDimensionsOfAspectNodes() {
        Set<String> aspectNodesDimensions = new HashSet<>();
        iterate(((axisMemberHierarchy, parents) -> {
            // Other node types are skipped even if they carry aspect data, and the set keeps a
            // dimension only once when several nodes name it.
            if (axisMemberHierarchy.getNodeType() == NodeType.ASPECT) {
                List<String> dimensions =
                        new AspectCellData(axisMemberHierarchy.getAspectDataList()).getDimensions()
                                .stream()
                                .map(AspectData::getAspect)
                                .collect(Collectors.toList());
                aspectNodesDimensions.addAll(dimensions);
            }
        }));

        return aspectNodesDimensions;
    }

    public Map<String, String> findDimensionPatterns() {
        Map<String, String> aspectNodesDimensions = new HashMap<>();
        iterate(((axisMemberHierarchy, parents) -> {
            Map<String, String> dimensions =
                    new AspectCellData(axisMemberHierarchy.getAspectDataList()).getDimensions()
                            .stream()
                            .filter(d -> StringUtils.isNotBlank(d.getPattern()))
                            .collect(Collectors.toMap(AspectData::getAspect, AspectData::getPattern));
            // Every node type counts here, and a later visit overwrites an earlier one: if the
            // root maps A to p1 and its child maps A to p2, the result holds A to p2.
            aspectNodesDimensions.putAll(dimensions);
        }));

        return aspectNodesDimensions;
    }

    public void printDimensions(int indent) {
        // Only the first aspect of each node is printed, and a node with none prints a fresh
        // AspectData.
        AspectData aspectData = getAspectDataList().stream().findFirst().orElse(new AspectData());
        // leftPad never shortens its input, so indent 0 still gives one space, indent 1 gives four
        // and indent 2 gives eight.
        String pad = StringUtils.leftPad(" ", (indent * 4));
        String label = pad + aspectData.getAspect() + "  ->  " + aspectData.getAspectValue();
        System.out.println(label);
        getAxisMemberHierarchyList().stream().forEach((it) -> {
            it.printDimensions(indent + 1);
        });
    }
}
