package ru.ixravik.xbrl.converter.xbrl.import_export.edit;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;

/**
 * aspectData starts as an empty list, so it is non-null unless set to null.
 */
@Data
public class TypedAspectData {
    //тип узла, узлы которого содержат аспекты
    private NodeType nodeType;
    //аспекты для узлов данного типа
    private List<AspectData> aspectData = new ArrayList<>();
    /**
     * Lombok names the accessors isParentAspect() and setParentAspect().
     */
    private boolean isParentAspect;
}
