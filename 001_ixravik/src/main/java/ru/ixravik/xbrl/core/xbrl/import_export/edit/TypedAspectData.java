/*
 * Bundles a node type with a list of aspects and a parent flag, and the list starts empty rather
 * than null.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.edit;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;

@Data
public class TypedAspectData {

    private NodeType nodeType;
    private List<AspectData> aspectData;
    /**
     * Lombok names the accessors isParentAspect() and setParentAspect() for this boolean field.
     */
    private boolean isParentAspect;

    {
        aspectData = new ArrayList<>();
    }
}
