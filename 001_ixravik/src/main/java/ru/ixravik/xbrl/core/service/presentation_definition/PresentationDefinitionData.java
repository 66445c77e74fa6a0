package ru.ixravik.xbrl.core.service.presentation_definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ixravik.xbrl.core.arelle.parse.DimConcept;

/**
 * данные, определяющие представление документа
 * линии, измерение ...
 */
@Data
public class PresentationDefinitionData implements Serializable {

    //<<dimension_concept, <members>>
    private Map<String, Set<String>> dimintRoleMap = new HashMap<>();
    //<<concept, <members>>
    private Map<String, Set<String>> conceptRoleMap = new HashMap<>();


    //<роли, встречающиеся на линиях>
    private List<PresentationDefinitionRole> roles = new ArrayList<>();
    //<id внутренний линии, линия>
    private Map<String, PresentationDefinitionRole> roleMap = new HashMap<>();


    //<uriTlb, uriPd>
    private Map<String, Set<String>> tlbPdRoleMap = new HashedMap<>();
    // <ур_uri, <id_concept, label>>
    private Map<String, List<Pair<String, String>>> conceptsByRoleMap = new HashMap<>();
    // <ур_uri, <id_concept, label>>
    private Map<String, List<Pair<String, String>>> dimensionsByRoleMap = new HashMap<>();
    // <ур_uri, <id_dim, <id_concept, member>>>
    private Map<String, Map<String, List<Pair<String, PresentationDefinitionRoleMember>>>> membersByRoleMap = new HashMap<>();

    //<ur_uri, <концепт, метка, тип данных>>
    private Map<String, List<Pair<String, DimConcept>>> conceptObjsByRoleMap = new HashMap<>();

}
