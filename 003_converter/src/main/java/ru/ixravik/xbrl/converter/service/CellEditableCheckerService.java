/*
 * Decides whether a report table cell may be edited, from the aspects (concept, dimensions, period
 * type) gathered for that cell. One route builds context dimensions without defaults, hashes them
 * and asks PresentationDefinitionService. The other compares the concept's period type with the
 * cell's period aspect and then asks HypercubeService whether a hypercube covers what remains.
 * Default dimension values are fetched from DimensionsDefaultService on each check.
 * checkNotEditable(AspectCellData) and checkNotEditableExcludeMembers replace the cell's aspect
 * list, so the caller's object changes.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Service
public final class CellEditableCheckerService {


    private final static Logger log = LoggerFactory.getLogger(CellEditableCheckerService.class);

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    private List<RoleCell> roleCells;


    @Autowired
    private HypercubeService hypercubeService;

    /**
     * Inverts PresentationDefinitionService.isEditable, so true means the cell is locked.
     */
    public Boolean checkNotEditable(String dimensionHash, List<XbrlContextDimension> xbrlContextDimensions, String conceptName) {
        return !presentationDefinitionService.isEditable(conceptName, xbrlContextDimensions, dimensionHash);
    }

    /**
     * Judges one cell from its z, y and x axis items; true only when no item is abstract and
     * isNotEditable finds nothing blocking.
     */
    public boolean isEditable(AxisMemberHierarchy zItem, AxisMemberHierarchy yItem, AxisMemberHierarchy xItem) {
        return isEditable(zItem, yItem, xItem, dimensionsDefaultService.getDimensionsDefault());
    }

    private boolean isEditable(AxisMemberHierarchy zItem, AxisMemberHierarchy yItem, AxisMemberHierarchy xItem, Map<String, String> dimensionsDefault) {
        if (zItem.isAbstractNode() || yItem.isAbstractNode() || xItem.isAbstractNode()) {
            return false; // если один из элементов осей абстрактный, ячейка не редактируется
        }
        //готовим список всех аспектов
        List<AspectData> aspectDataList = new ArrayList<>();
        // AspectCellData later derives the concept and dimensions from this combined list.
        aspectDataList.addAll(zItem.getAspectDataList());
        aspectDataList.addAll(yItem.getAspectDataList());
        aspectDataList.addAll(xItem.getAspectDataList());

        AspectCellData aspectCellData = new AspectCellData();
        aspectCellData.setAspectDataList(aspectDataList);
        boolean isCellNotEditable = isNotEditable(aspectCellData.getAspectDataList(), dimensionsDefaultService.getDimensionsDefault());
        if (!yItem.isAbstractNode() && !isCellNotEditable) {
            return true;
        } else return false;
    }

    /**
     * проверка редактируемости ячейки
     */
    public boolean isEditable(AspectCellData aspectCellData) {
        boolean isCellNotEditable = isNotEditable(aspectCellData.getAspectDataList(), dimensionsDefaultService.getDimensionsDefault());

        // Unlike the axis overload, abstractness is read from the cell object itself rather than
        // from each axis item.
        if (!aspectCellData.isAbstractNode() && !isCellNotEditable) {
            return true;
        } else return false;
    }

    /**
     * на основании списка аспектов ячейки формируем объект XbrlContextDimension.
     */
    public boolean isNotEditable(List<AspectData> aspectDataList, Map<String, String> dimensionsDefault) {
        // The wrapper lets getConcept and getDimensions split the list.
        AspectCellData aspectCellData = new AspectCellData();
        aspectCellData.setAspectDataList(aspectDataList);

        AspectData concept = aspectCellData.getConcept();

        // With no concept the cell is not reported as locked here.
        if (concept == null) {
            return false;
        }


        List<AspectData> dimensions = aspectCellData.getDimensions();
        // Defaults are dropped first, so the lookup sees only dimensions with non-default members.
        List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<XbrlContextDimension> xbrlContextDimensions = dimensionsWithoutDefaults.stream().map(d -> {
            // Typed members keep their domain as an extra argument; explicit members carry only
            // the axis and the member value.
            if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                return new XbrlContextDimension(d.getAspect(), d.getDomain(), d.getAspectValue());
            }
            return new XbrlContextDimension(d.getAspect(), d.getAspectValue());
        }).collect(Collectors.toList());
        XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
        XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
        // The lookup hash comes from the result of clearDomainsFromDimensions, while the full
        // dimension list is passed alongside it.
        String dimensionHashWithClearedDomains = XbrlContextDimension.dimensionToHash(XbrlContextDimension.clearDomainsFromDimensions(xbrlContextDimensions));
        XbrlContextDimension.dimintsToString(xbrlContextDimensions);

        Boolean isNotEditable = checkNotEditable(dimensionHashWithClearedDomains, xbrlContextDimensions, concept.getAspectValue());

        // An abstract concept locks the cell even when the presentation check would allow editing.
        return (concept.isAbstractNode() || isNotEditable);
    }

    /**
     * проверка ячейки на нередактируемость
     *
     * @return true - ячейка не редактируется, false - ячейка редактируемая
     */
    public boolean checkNotEditable(AspectCellData aspectCellData) {
        // Only the first non-abstract concept counts; its tag selector ties it to the period type
        // aspect with the same tag.
        Optional<AspectData> concept = aspectCellData.getAspectDataList().stream().filter(p -> p.getType() == AspectType.CONCEPT && !p.isAbstractNode()).findFirst();
        AspectData conceptData = null;
        AspectData periodData = null;
        if (concept.isPresent()) {
            conceptData = concept.get();
            String tagSelector = conceptData.getTagSelector();
            // The period aspect is matched by the literal name "period type" and by tag; a null
            // selector matches only a null tag.
            Optional<AspectData> period = aspectCellData.getAspectDataList().stream().filter(p -> "period type".equals(p.getAspect()) && isTagEquals(p.getTag(), tagSelector)).findFirst();
            if (period.isPresent()) {
                periodData = period.get();
            }
        }

        // Example: an INSTANT concept under period value "duration", or a DURATION concept under
        // any other value, is a mismatch and locks the cell before any hypercube lookup.
        if (conceptData != null && periodData != null &&
                (conceptData.getConceptPeriodType() == PeriodType.INSTANT && periodData.getAspectValue().equals("duration")  ||
                 conceptData.getConceptPeriodType() == PeriodType.DURATION && !periodData.getAspectValue().equals("duration") )) {
            return true;
        }

        //удаляем из списка измерений все измерения, которые совпадают с измерениями по умолчанию
        aspectCellData.setAspectDataList(XbrlContextDimension.removeDefaultDimensions(aspectCellData.getAspectDataList(), dimensionsDefaultService.getDimensionsDefault()));
        // A cell is locked when no hypercube covers its remaining aspects.
        return !hypercubeService.isHypercubeExists(aspectCellData);
    }

    private boolean isTagEquals(String tag, String tagSelector) {
        if (tagSelector == null) {
            return tag == null ? true : false;
        } else {
            return tagSelector.equals(tag);
        }
    }


    /**
     * Same flow as the hypercube part of checkNotEditable, with no period type check, but the
     * lookup goes to isHypercubeExcludeMembersExists; true means locked.
     */
    public boolean checkNotEditableExcludeMembers(AspectCellData aspectCellData) {
        //удаляем из списка измерений все измерения, которые совпадают с измерениями по умолчанию
        aspectCellData.setAspectDataList(XbrlContextDimension.removeDefaultDimensions(aspectCellData.getAspectDataList(), dimensionsDefaultService.getDimensionsDefault()));
        return !hypercubeService.isHypercubeExcludeMembersExists(aspectCellData);
    }
}
