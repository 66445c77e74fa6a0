/*
 * REST endpoints under "presentation-definition" for roles, role items, concept labels, member
 * toggling and hypercubes. Most calls go to PresentationDefinitionService, toggling goes to
 * InactiveMembersService, and hypercube lookups go to HypercubeService. The final services arrive
 * through the Lombok constructor, and HypercubeService is injected into its field by Spring.
 */
package ru.ixravik.xbrl.converter.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import ru.ixravik.xbrl.converter.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.converter.arelle.parse.definition_hypercube.dto.DefinitionHypercube;
import ru.ixravik.xbrl.converter.model.filter.FilterViewType;
import ru.ixravik.xbrl.converter.model.web.rest.ToggleDTO;
import ru.ixravik.xbrl.converter.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;

@Slf4j
@RestController
@RequestMapping("presentation-definition")
@RequiredArgsConstructor
public class PresentationDefinitionController {

    private final PresentationDefinitionService presentationDefinitionService;
    private final InactiveMembersService inactiveMembersService;
    @Autowired
    private HypercubeService hypercubeService;

    @GetMapping("roles")
    public List<PresentationDefinitionRole> getRoles(){
        // Builds new role objects that carry only code, title, system id and role definition. Any
        // other data the service's roles hold is left out of this list response. Full detail is
        // served by roles/{code}.
        List<PresentationDefinitionRole>  presentationDefinitionRoles = presentationDefinitionService.getPresentationDefinitionRoles();
        List<PresentationDefinitionRole> newRoles = new ArrayList<>();
        presentationDefinitionRoles.forEach(r->{
            PresentationDefinitionRole newRole = new PresentationDefinitionRole();
            newRole.setCode(r.getCode());
            newRole.setTitle(r.getTitle());
            newRole.setSystemId(r.getSystemId());
            newRole.setRoledefinition(r.getRoledefinition());
            newRoles.add(newRole);
        });
        return newRoles;
    }

    @GetMapping("roles/{code}")
    public PresentationDefinitionRole getRole(@PathVariable("code") String code){
        return presentationDefinitionService.getPresentationDefinitionRoleForUi(code);
    }

    @GetMapping("/role-values/{code}")
    public List<AspectCellData> getRoleValues(@PathVariable("code") String roleCode){
        return presentationDefinitionService.getRoleListItems(roleCode);
    }

    @GetMapping("/concept-labels")
    public Map<String, String> getConceptLabels(){
        return presentationDefinitionService.getConceptLabels();
    }


    @PostMapping("/toggle")
    public Set<String> toggle(ToggleDTO toggleDTO){
        return inactiveMembersService.toggle(toggleDTO, FilterViewType.PRESENTATION_DEFINITION);
    }

    @GetMapping("/hypercubes/{code}")
    public Map<String, List<DefinitionHypercube>> getHypercubes(@PathVariable("code") String code){
        // Looks up the role by its code in the service's role map.
        PresentationDefinitionRole presentationDefinitionRole = (PresentationDefinitionRole) presentationDefinitionService
            .getPresentationDefinitionData()
            .getRoleMap()
            .get(code);

        // Hypercubes are fetched by the role's system id, not by the code from the path.
        return hypercubeService.getHypercubesByRole(presentationDefinitionRole.getSystemId());
    }
}
