/*
 * A mutable node in an axis member hierarchy used by the spreadsheet import/export code. It holds
 * the member's label, axis, hash, id and node type, a link to its parent, one optional child
 * aspect node, and child nodes grouped under string keys in insertion order. A node is built
 * either from an AxisMemberHierarchy, leaving level, column header and children at their defaults,
 * or as a copy of another node. The copy rebuilds the subtree of keyed children but shares the
 * column header and parent reference with the source.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Data
public class XlsxAxisStructure {
    private NodeType nodeType;
    private String label;
    private String axis;
    private String hash;
    private String id;
    private boolean abstractNode;
    private ColumnHeader columnHeader = new ColumnHeader();
    private XlsxAxisStructure parentStructure;
    private XlsxAxisStructure childAspectStructure;
    private Map<String, List<XlsxAxisStructure>> xlsxAxisStructureMap = new LinkedHashMap<>();
    private List<AspectData> aspectDataList = new ArrayList<>();
    private Set<String> xlsxAxisStructureLabelSet = new HashSet<>();
    private Integer level;
    private boolean hasChildListAspect = false;
    private String definitionNodeId;
    private String tagSelector;
    public XlsxAxisStructure(){}

    /**
     * Only the member's own attributes are taken, so the parent is null and the child map and
     * label set start empty. Each aspect data entry is wrapped in a new AspectData built from it,
     * so adding or removing entries here leaves the hierarchy's list untouched.
     */
    public XlsxAxisStructure(AxisMemberHierarchy axisMemberHierarchy) {
        this.label = axisMemberHierarchy.getLabel();
        this.nodeType = axisMemberHierarchy.getNodeType();
        this.aspectDataList = new ArrayList<>();
        for(AspectData aspectData : axisMemberHierarchy.getAspectDataList()){
            this.aspectDataList.add(new AspectData(aspectData));
        }
        this.axis = axisMemberHierarchy.getAxis();
        this.hash = axisMemberHierarchy.getHash();
        this.id = axisMemberHierarchy.getId();
        this.abstractNode = axisMemberHierarchy.isAbstractNode();
        this.definitionNodeId = axisMemberHierarchy.getDefinitionNodeId();
        this.tagSelector = axisMemberHierarchy.getNodeTagSelector();
    }

    public XlsxAxisStructure(XlsxAxisStructure that){
        this.nodeType = that.nodeType;
        this.label = that.label;
        this.axis = that.axis;
        this.hash = that.hash;
        this.id = that.id;
        this.abstractNode = that.abstractNode;
        // The column header and parent are the source's own objects, not duplicates, so changing
        // the header on the copy changes it on the source too.
        this.columnHeader = that.columnHeader;
        this.parentStructure = that.parentStructure;
        // The child aspect node is copied recursively. Its parent field is taken from the source
        // child, so it does not point at this new node.
        this.childAspectStructure = that.childAspectStructure == null ? null : new XlsxAxisStructure(that.childAspectStructure);
        this.xlsxAxisStructureMap = new LinkedHashMap<>();
        // Keys keep their source order because the map is a LinkedHashMap. Each child is copied
        // recursively and re-parented to this node, so copying a root yields a separate tree whose
        // keyed children point at their copied parents.
        that.xlsxAxisStructureMap.forEach((k,v)->{
            ArrayList<XlsxAxisStructure> items = new ArrayList<>();
            v.forEach(item->{
                XlsxAxisStructure child = new XlsxAxisStructure(item);
                child.setParentStructure(this);
                items.add(child);
            });
            this.xlsxAxisStructureMap.put(k,items);
        });
        this.aspectDataList = new ArrayList<>();
        for(AspectData aspectData : that.aspectDataList){
            this.aspectDataList.add(new AspectData(aspectData));
        }
        // A new set, so adding labels to the copy does not affect the source.
        this.xlsxAxisStructureLabelSet = new HashSet<>(that.xlsxAxisStructureLabelSet);
        this.level = that.level;
        this.hasChildListAspect = that.hasChildListAspect;
        this.definitionNodeId = that.definitionNodeId;
        this.tagSelector = that.tagSelector;
    }
}
