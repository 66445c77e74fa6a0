/*
 * Feeds the presentation-definition view: it lists roles, returns one role's structure and values,
 * gives concept labels, toggles inactive members and returns hypercubes for a role. Most calls go
 * to PresentationDefinitionService; toggle goes to InactiveMembersService and hypercubes to
 * HypercubeService. Two services come in through the constructor, and the hypercube service comes
 * through field injection.
 */
package ru.ixravik.xbrl.core.controller;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto.DefinitionHypercube;
import ru.ixravik.xbrl.core.model.dto.PresentationDefinitionRoleDto;
import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.web.rest.ToggleDTO;
import ru.ixravik.xbrl.core.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;

@RestController
@RequestMapping("presentation-definition")
public class PresentationDefinitionController {

    private static final Logger log = LoggerFactory.getLogger(PresentationDefinitionController.class);

    private final PresentationDefinitionService presentationDefinitionService;
    private final InactiveMembersService inactiveMembersService;

    @Autowired
    private HypercubeService hypercubeService;

    @GetMapping("roles")
    public List<PresentationDefinitionRoleDto> getRoles() {
        return presentationDefinitionService
                .getPresentationDefinitionRolesDtoList();
    }

    /**
     * roles gives the whole list as DTOs, while this gives one PresentationDefinitionRole picked
     * by its code.
     */
    @GetMapping("roles/{code}")
    public PresentationDefinitionRole getRole(@PathVariable("code") String code) {
        return presentationDefinitionService
                .getPresentationDefinitionRoleForUi(code);
    }

    @GetMapping("/role-values/{code}")
    public List<AspectCellData> getRoleValues(@PathVariable("code") String roleCode) {
        return presentationDefinitionService.getRoleListItems(roleCode);
    }

    @GetMapping("/concept-labels")
    public Map<String, String> getConceptLabels() {
        return presentationDefinitionService.getConceptLabels();
    }

    @PostMapping("/toggle")
    public Set<String> toggle(ToggleDTO toggleDTO) {
        return inactiveMembersService.toggle(toggleDTO, FilterViewType.PRESENTATION_DEFINITION);
    }

    /**
     * The path code is a key into the role map, but the hypercube lookup itself is keyed by that
     * role's system id rather than the code.
     */
    @GetMapping("/hypercubes/{code}")
    public Map<String, List<DefinitionHypercube>> getHypercubes(@PathVariable("code") String code) {
        PresentationDefinitionRole presentationDefinitionRole = presentationDefinitionService.getPresentationDefinitionData().getRoleMap().get(code);
        return hypercubeService.getHypercubesByRole(presentationDefinitionRole.getSystemId());
    }

    /**
     * Spring uses this single constructor for the two final services; hypercubeService is filled
     * afterwards by field injection.
     */
    public PresentationDefinitionController(final PresentationDefinitionService presentationDefinitionService,
                                            final InactiveMembersService inactiveMembersService) {
        this.presentationDefinitionService = presentationDefinitionService;
        this.inactiveMembersService = inactiveMembersService;
    }
}
