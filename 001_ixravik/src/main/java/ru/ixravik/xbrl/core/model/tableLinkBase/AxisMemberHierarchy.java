package ru.ixravik.xbrl.core.model.tableLinkBase;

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
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.model.frontControls.AlgorithmControl;
import ru.ixravik.xbrl.core.model.frontControls.FormatControl;
import ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl.RequiredValuesControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControlDTO;
import ru.ixravik.xbrl.core.model.frontControls.controls.ControlContent;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlField;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlRole;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

/*
* Иерархическая структура дименшенов из табличных связей "table linkbase"
* Построена на основе элементов spreadsheetml линкбейса
* */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
@ToString
public class AxisMemberHierarchy {
    private String axis;
    private String label;
    private String id;
    private String hash;
    // тип позиции в линкбейсе элементы spreadsheetml, см. NodeType
    private NodeType nodeType = NodeType.RULE;
    // Список aspectNode, дочерних по отношению к этому обьекту
    private List<String> childAspectNodes;
    // Список объектов AxisMemberHierarchy, дочерних по отношению к этому обьекту
    private List<AxisMemberHierarchy> axisMemberHierarchyList = new LinkedList<>();
    private List<AspectData> aspectDataList = new ArrayList<>();
    // Отметка абстрактного ноуда
    private boolean abstractNode;

    // Тег элемента ноуда spreadsheetml
    private String nodeTagSelector;

    // id из соответствующего шаблону node дименшенов definition link base
    private String definitionNodeId;
    // id родительского аспекта
    private String parentDefinitionNodeId;

    // Единицы измерения, если есть
    private String unitRole;
    // Код раздела
    private String rcCode;
    // Наименование основного элемента
    private String conceptName;
    // Мандаторность
    private String mandatoryLevel;
    // Разъяснения
    private String documentation;

    // Значения AlgorithmControl
    private List<AlgorithmControl> algorithmControls;
    // Значения FormatControl
    private List<FormatControl> formatControls;
    // Значения SummaryControl
    private List<SummaryControl> summaryControls;
    // Значения SummaryControl в представлении для фронта
    private List<SummaryControlDTO> summaryControlsDTO;
    // VisibilityControl по полям
    private VisibilityControlField visibilityControlField;
    // Значения RequiredValuesControl
    private RequiredValuesControl requiredValuesControl;
    // Значения ContentControl
    private List<ControlContent> contentControls;
    // Значения VisibilityControlRole
    private List<VisibilityControlRole> visibilityControlRoles;

    //Коды полей, от которых зависит данное поле
    private List<String> dependentFields = new ArrayList<>();

    /*
    * Обработать данный объект и все вложенные при помощи переданной функции
    * */
    public void iterate(BiConsumer<AxisMemberHierarchy, List<AxisMemberHierarchy>> consumer) {
        // The root is visited with an empty ancestor list. Deeper nodes get their ancestors
        // root-first, without the node itself.
        iterate(consumer, new ArrayList<>());
    }

    private void iterate(BiConsumer<AxisMemberHierarchy, List<AxisMemberHierarchy>> consumer, List<AxisMemberHierarchy> parents) {
        // Pre-order traversal: the consumer sees a node before any of its children.
        consumer.accept(this, parents);
        // A new list is built for each level so the ancestors of one branch never leak into a
        // sibling branch. All children of this node share it, so the consumer must not modify the
        // list it is given.
        List<AxisMemberHierarchy> newParents = new ArrayList<>();
        newParents.addAll(parents);
        newParents.add(this);
        axisMemberHierarchyList.forEach(axisMemberHierarchy -> axisMemberHierarchy.iterate(consumer, newParents));
    }

    /*
    * Найти список дименшенов, указанных для дочерних node аспекта
    * */
    public Set<String> findDimensionsOfAspectNodes() {
        Set<String> aspectNodesDimensions = new HashSet<>();
        iterate((node, parents) -> {
            // Only ASPECT nodes count, this one included. The set keeps each dimension once.
            if (node.getNodeType() == NodeType.ASPECT) {
                AspectCellData aspectCellData = new AspectCellData(node.getAspectDataList());
                List<String> dimensions = aspectCellData.getDimensions().stream()
                        .map(AspectData::getAspect)
                        .collect(Collectors.toList());
                aspectNodesDimensions.addAll(dimensions);
            }
        });
        return aspectNodesDimensions;
    }

    /*
    * Найти Список паттернов кодов дименшенов для дочерних node аспекта
    * */
    public Map<String, String> findDimensionPatterns() {
        Map<String, String> aspectNodesDimensions = new HashMap<>();
        // Unlike findDimensionsOfAspectNodes, every node is read here, whatever its type,
        // including this one.
        iterate((node, parents) -> {
            AspectCellData aspectCellData = new AspectCellData(node.getAspectDataList());
            Map<String, String> dimensions = aspectCellData.getDimensions().stream()
                    .filter(d -> StringUtils.isNotBlank(d.getPattern()))
                    .collect(Collectors.toMap(AspectData::getAspect, AspectData::getPattern));
            // Across nodes a later-visited node overwrites an earlier pattern for the same aspect.
            aspectNodesDimensions.putAll(dimensions);
        });
        return aspectNodesDimensions;
    }

    /*
    * Вывести в sout дименшен в иерархическом представлении
    * */
    public void printDimensions(int indent) {
        // Only the first AspectData is printed. An empty list prints the fields of a new
        // AspectData.
        AspectData aspectData = getAspectDataList().stream().findFirst().orElse(new AspectData());
        // leftPad gives max(1, indent * 4) spaces: indent 0 gives 1 space, indent 2 gives 8.
        String pad = StringUtils.leftPad(" ", indent * 4);
        String label = pad + aspectData.getAspect() + "  ->  " + aspectData.getAspectValue();
        System.out.println(label);
        getAxisMemberHierarchyList().stream().forEach(axisMemberHierarchy -> axisMemberHierarchy.printDimensions(indent + 1));
    }
}
