/*
 * Loads hypercube definitions from XML and answers whether a concept with given dimensions fits
 * any hypercube. readXml clears all state, then parses the XML twice. The first pass collects
 * dimension defaults. The second finds each role's hypercubes, indexes them by role and by
 * concept, records each dimension's type and marks container concepts without dimensions as
 * technical. The lookup methods read these shared maps, so their answers reflect only the most
 * recent readXml call.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.DefinitionHypercubeFinder;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.DimParserV2;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto.DefinitionHypercube;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.service.DimensionsDefaultService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class HypercubeService {
    private static final Logger log = LoggerFactory.getLogger(HypercubeService.class);
    /**
     * Maps each concept name to every hypercube, across all roles, that lists it.
     */
    private Map<String, List<DefinitionHypercube>> conceptDefinitionHypercubeMap = new HashMap<>();
    /**
     * Maps each role id to the hypercubes found in that role.
     */
    private Map<String, List<DefinitionHypercube>> rolesDefinitionHypercubeMap = new HashMap<>();
    private Map<String, DimensionType> dimensionTypes = new HashMap<>();
    private Map<String, String> dimensionsDefault;
    /**
     * Container concepts of hypercubes that have no dimensions.
     */
    private Set<String> technicalAxises = new HashSet<>();

    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    public void readXml(String xml) {
        conceptDefinitionHypercubeMap.clear();
        rolesDefinitionHypercubeMap.clear();
        dimensionTypes.clear();
        technicalAxises.clear();

        DimParserV2.parseString(xml, roleData -> this.dimensionsDefault = searchDimensionsDefault(roleData.getDimConcepts()));
        DimParserV2.parseString(xml, this::processRoleData);
    }

    private void processRoleData(DimParserV2.DimRoleData dimRoleData) {
        List<DimConcept> dimConcepts = dimRoleData.getDimConcepts();
        String roleSystemId = dimRoleData.getRoleSystemId();

        // Hypercubes are found with the defaults from DimensionsDefaultService, not with the
        // dimensionsDefault field set in the first pass.
        List<DefinitionHypercube> hypercubes = DefinitionHypercubeFinder.findHypercubesPowerSet(dimConcepts, dimensionsDefaultService.getDimensionsDefault());
        fillDimensionTypes(hypercubes);
        rolesDefinitionHypercubeMap.put(roleSystemId, hypercubes);
        hypercubes.forEach(definitionHypercube -> {
            if (definitionHypercube.getDimensions().isEmpty()) {
                this.technicalAxises.add(definitionHypercube.getContainerConcept());
            }
            definitionHypercube.getConcepts().forEach(concept -> {
                    // The putIfAbsent-then-get pair appends to one shared list, so a concept used
                    // in several roles collects hypercubes from all of them.
                    conceptDefinitionHypercubeMap.putIfAbsent(concept, new ArrayList<>());
                    conceptDefinitionHypercubeMap.get(concept).add(definitionHypercube);
                });
        });
    }

    /**
     * Walks every parent/child pair under each concept. A child with arcrole dimension-default
     * names the default member of its parent dimension, and the first default seen for a dimension
     * is kept.
     */
    private static Map<String, String> searchDimensionsDefault(List<DimConcept> dimConcepts) {
        Map<String, String> dimensionsDefault = new HashMap<>();
        dimConcepts.forEach(dimConcept -> {
            dimConcept.iterateAll((child, parent) -> {
                if (child.getArcrole().equals("dimension-default")) {
                    dimensionsDefault.putIfAbsent(parent.getName(), child.getName());
                }
            });
        });
        return dimensionsDefault;
    }

    /**
     * The first type seen for a dimension is kept, so later hypercubes cannot change it.
     */
    private void fillDimensionTypes(List<DefinitionHypercube> hypercubes) {
        hypercubes.forEach(definitionHypercube -> {
            definitionHypercube.getDimensions().forEach((s, definitionHypercubeDimension) -> {
                String dimension = definitionHypercubeDimension.getDimension();
                DimensionType dimensionType = definitionHypercubeDimension.getDimensionType();
                dimensionTypes.putIfAbsent(dimension, dimensionType);
            });
        });
    }

    /**
     * False when the cell has no concept aspect or the concept belongs to no hypercube. Otherwise
     * true if any of its hypercubes contains the cell's aspects.
     */
    public boolean isHypercubeExists(AspectCellData aspectCellData) {
        AspectData concept = aspectCellData.getConcept();
        if (concept == null) {
            return false;
        }

        List<DefinitionHypercube> availHypercubes = conceptDefinitionHypercubeMap.get(concept.getAspectValue());
        if (availHypercubes == null) {
            return false;
        }

        return availHypercubes.stream().anyMatch(definitionHypercube -> definitionHypercube.containsAspectCellDataRecursively(aspectCellData));
    }

    public boolean isHypercubeExcludeMembersExists(AspectCellData aspectCellData) {
        // Mutates the caller's cell: default dimensions are removed from its aspect list before
        // the check and stay removed afterwards.
        aspectCellData.setAspectDataList(XbrlContextDimension.removeDefaultDimensions(aspectCellData.getAspectDataList(), dimensionsDefaultService.getDimensionsDefault()));

        AspectData concept = aspectCellData.getConcept();
        if (concept == null) {
            return false;
        }

        List<DefinitionHypercube> availHypercubes = conceptDefinitionHypercubeMap.get(concept.getAspectValue());
        if (availHypercubes == null) {
            return false;
        }

        return availHypercubes.stream().anyMatch(definitionHypercube -> definitionHypercube.containsAspectCellDataExcludeMembersRecursively(aspectCellData));
    }

    /**
     * Returns the live internal map, which readXml clears and refills.
     */
    public Map<String, List<DefinitionHypercube>> getRolesDefinitionHypercubeMap() {
        return rolesDefinitionHypercubeMap;
    }

    public Map<String, List<DefinitionHypercube>> getConceptDefinitionHypercubeMap() {
        return conceptDefinitionHypercubeMap;
    }

    /**
     * Builds a fresh concept index limited to one role. The role must have been loaded by readXml,
     * because an unknown id yields null and the forEach then throws.
     */
    public Map<String, List<DefinitionHypercube>> getHypercubesByRole(String roleSystemId) {
        var hypercubes = getRolesDefinitionHypercubeMap().get(roleSystemId);

        Map<String, List<DefinitionHypercube>> map = new HashMap<>();
        hypercubes.forEach(definitionHypercube -> {
            definitionHypercube.getConcepts().forEach(concept -> {
               map.putIfAbsent(concept, new ArrayList<>());
               map.get(concept).add(definitionHypercube);
            });
        });

        return map;
    }

    /**
     * Null for a dimension seen in no hypercube.
     */
    public DimensionType getDimensionType(String dimension) {
        return dimensionTypes.get(dimension);
    }

    public boolean isTechnicalConcept(String conceptQname) {
        return technicalAxises.contains(conceptQname);
    }
}
