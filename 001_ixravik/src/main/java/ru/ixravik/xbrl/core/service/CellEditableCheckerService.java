/*
 * Decides whether a cell of an XBRL table may be edited, from the aspects its axis items or its
 * own aspect list carry. isEditable merges the z, y and x aspect lists, rejects abstract nodes and
 * hands the list to isNotEditable. isNotEditable finds the concept, drops default dimensions using
 * the map from DimensionsDefaultService and builds XbrlContextDimension objects, then asks
 * PresentationDefinitionService using a hash whose domains are cleared. The two single-argument
 * checks take another path: they strip defaults from the cell in place and ask HypercubeService
 * whether a matching hypercube exists.
 */
package ru.ixravik.xbrl.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public final class CellEditableCheckerService {
    private static final Logger log = LoggerFactory.getLogger(CellEditableCheckerService.class);

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;
    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;
    private List<RoleCell> roleCells;
    @Autowired
    private HypercubeService hypercubeService;

    /**
     * Inverts the presentation service's answer, so true means the concept with these dimensions
     * is not editable.
     */
    public Boolean checkNotEditable(String dimensionHash, List<XbrlContextDimension> xbrlContextDimensions, String conceptName) {
        return !presentationDefinitionService.isEditable(conceptName, xbrlContextDimensions, dimensionHash);
    }

    /**
     * Fetches the current default dimensions on each call and delegates to the private overload.
     */
    public boolean isEditable(AxisMemberHierarchy zItem, AxisMemberHierarchy yItem, AxisMemberHierarchy xItem) {
        return isEditable(zItem, yItem, xItem, dimensionsDefaultService.getDimensionsDefault());
    }

    /**
     * Returns false as soon as any axis item is abstract, before aspect data is read or a service
     * is queried.
     */
    private boolean isEditable(AxisMemberHierarchy zItem, AxisMemberHierarchy yItem, AxisMemberHierarchy xItem,
                               Map<String, String> dimensionsDefault) {

        // Ячейка с абстрактным элементом по любой из осей не редактируется
        if (zItem.isAbstractNode() || yItem.isAbstractNode() || xItem.isAbstractNode()) {
            return false;
        }

        // Aspects are combined in z, y, x order into one list, so the cell is judged by the union
        // of what its three headers fix.
        List<AspectData> aspectDataList = new ArrayList<>();
        aspectDataList.addAll(zItem.getAspectDataList());
        aspectDataList.addAll(yItem.getAspectDataList());
        aspectDataList.addAll(xItem.getAspectDataList());

        AspectCellData aspectCellData = new AspectCellData();
        aspectCellData.setAspectDataList(aspectDataList);

        // The merged list goes through the same concept and dimension check that a single
        // AspectCellData gets in the public overload below.
        boolean isCellNotEditable = isNotEditable(aspectCellData.getAspectDataList(), dimensionsDefaultService.getDimensionsDefault());
        if (yItem.isAbstractNode() || isCellNotEditable) {
            return false;
        }

        return true;
    }

    /**
     * Editable only when the cell is not abstract and isNotEditable finds nothing against it; a
     * cell without a concept therefore counts as editable unless it is abstract.
     */
    public boolean isEditable(
            AspectCellData aspectCellData
    ) {
        boolean isCellNotEditable = isNotEditable(
                aspectCellData.getAspectDataList(), dimensionsDefaultService.getDimensionsDefault()
        );
        boolean isCellAbstract = aspectCellData.isAbstractNode();

        if (isCellAbstract || isCellNotEditable)
            return false;

        return true;
    }

    /**
     * @param aspectDataList - колонка AspectData
     */
    public boolean isNotEditable(List<AspectData> aspectDataList, Map<String, String> dimensionsDefault) {

        // Wrapped so that AspectCellData's lookups pick the concept and dimension entries out of
        // the flat list.
        AspectCellData aspectCellData = new AspectCellData();
        aspectCellData.setAspectDataList(aspectDataList);

        /*
        Если нет Concept в ячейке, то она не считается нередактируемой
         */
        AspectData concept = aspectCellData.getConcept();
        if (concept == null) {
            return false;
        }
        List<AspectData> dimensions = aspectCellData.getDimensions();

        // Filtered against the default map by XbrlContextDimension.removeDefaultDimensions before
        // anything is hashed, the same step the hypercube checks below apply.
        List<AspectData> dimensionsWithoutDefaults =
                XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);

        List<XbrlContextDimension> xbrlContextDimensions = dimensionsWithoutDefaults.stream()
                .map(d -> {
                    // Typed members also pass their domain to the constructor, while explicit
                    // members carry only the dimension and its value.
                    if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                        return new XbrlContextDimension(d.getAspect(), d.getDomain(), d.getAspectValue());
                    } else {
                        return new XbrlContextDimension(d.getAspect(), d.getAspectValue());
                    }
                }).collect(Collectors.toList());

        String xbrlContextDimensionsStr = XbrlContextDimension.dimensionsToString(xbrlContextDimensions);

        String dimensionHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);


        /**
         * В presentationDefinitionService.isEditable передается dimension хэш без значений у измерений
         */
        String dimensionHashWithClearedDomains =
                XbrlContextDimension.dimensionToHash(
                        XbrlContextDimension.clearDomainsFromDimensions(xbrlContextDimensions));

        String xbrlContextDimensionsIntsStr = XbrlContextDimension.dimintsToString(xbrlContextDimensions);

        // The concept's aspect value serves as the concept name, and the hash passed is the
        // domain-cleared one, not dimensionHash.
        Boolean isNotEditable = checkNotEditable(
                dimensionHashWithClearedDomains, xbrlContextDimensions, concept.getAspectValue());

        // An abstract concept makes the cell not editable, whatever the presentation service
        // answered.
        return concept.isAbstractNode() || isNotEditable;
    }

    /**
     * Mutates the caller's object: before the hypercube lookup, its aspect list is replaced by the
     * list without default dimensions.
     */
    public boolean checkNotEditable(AspectCellData aspectCellData) {
        aspectCellData.setAspectDataList(
                XbrlContextDimension.removeDefaultDimensions(aspectCellData.getAspectDataList(),
                dimensionsDefaultService.getDimensionsDefault()));

        // Not editable exactly when HypercubeService finds no hypercube for the remaining aspects.
        return !hypercubeService.isHypercubeExists(aspectCellData);
    }

    public boolean checkNotEditableExcludeMembers(AspectCellData aspectCellData) {
        aspectCellData.setAspectDataList(
                XbrlContextDimension.removeDefaultDimensions(aspectCellData.getAspectDataList(),
                dimensionsDefaultService.getDimensionsDefault()));

        // Same as checkNotEditable, but it uses the exclude-members hypercube lookup; it likewise
        // replaces the caller's aspect list.
        return !hypercubeService.isHypercubeExcludeMembersExists(aspectCellData);
    }
}
