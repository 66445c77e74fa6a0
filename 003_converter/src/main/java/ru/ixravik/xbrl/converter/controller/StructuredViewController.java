/*
 * REST endpoints for the structured view of a presentation role and for reading and saving its
 * maximum allowed size. Each handler delegates to PresentationDefinitionService.
 */
package ru.ixravik.xbrl.converter.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import ru.ixravik.xbrl.converter.exception.StructuredViewSizeTooMuchException;
import ru.ixravik.xbrl.converter.model.presentation_definition.StructuredViewRequest;
import ru.ixravik.xbrl.converter.model.presentation_definition.StructuredViewUIModel;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("presentation-definition/structured-view")
public class StructuredViewController {

    private final PresentationDefinitionService presentationDefinitionService;

    @PostMapping("role" )
    public StructuredViewUIModel getRole(@RequestBody StructuredViewRequest request) throws StructuredViewSizeTooMuchException{
        PresentationDefinitionRole definitionRole = presentationDefinitionService.getPresentationDefinitionRole(request.getCode());
        // The size check runs before the model is built. If it throws
        // StructuredViewSizeTooMuchException, the model is never built. The request's
        // dontCheckSize flag is passed on to the service.
        presentationDefinitionService.checkMaxStructuredViewSize(definitionRole, request.getDirection(), request.isDontCheckSize());
        return presentationDefinitionService.getStructuredViewUIModel(definitionRole, request.getDirection());
    }

    @GetMapping("max-size")
    public int getMaxStructuredViewSize(){
        return presentationDefinitionService.getMaxStructuredViewSize();
    }

    @PostMapping("save-max-size")
    public void saveMaxStructuredViewSize(@RequestBody String maxStructuredViewSize){
        presentationDefinitionService.saveMaxStructuredViewSize(maxStructuredViewSize);
    }
}
