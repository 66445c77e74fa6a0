/*
 * Serves structured views of presentation/definition roles and reads or stores the size limit
 * applied to them, handing all work to PresentationDefinitionService. Building a role view takes
 * three steps in order: look up the role by the request code, run the size check, then build the
 * UI model in the requested direction.
 */
package ru.ixravik.xbrl.core.controller;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.exception.StructuredViewSizeTooMuchException;
import ru.ixravik.xbrl.core.model.presentation_definition.StructuredViewRequest;
import ru.ixravik.xbrl.core.model.presentation_definition.StructuredViewUIModel;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;

@RestController
@RequestMapping("presentation-definition/structured-view")
@RequiredArgsConstructor
public class StructuredViewController {
    private static final Logger log = LoggerFactory.getLogger(StructuredViewController.class);

    private final PresentationDefinitionService presentationDefinitionService;

    @PostMapping("role")
    public StructuredViewUIModel getRole(@RequestBody StructuredViewRequest request) throws StructuredViewSizeTooMuchException {
        PresentationDefinitionRole definitionRole = presentationDefinitionService.getPresentationDefinitionRole(request.getCode());
        // This check must run before the model is built. A StructuredViewSizeTooMuchException
        // thrown here leaves the endpoint, so no view is produced. The request's dontCheckSize
        // flag is passed through for the service to act on.
        presentationDefinitionService.checkMaxStructuredViewSize(definitionRole, request.getDirection(), request.isDontCheckSize());
        return presentationDefinitionService.getStructuredViewUIModel(definitionRole, request.getDirection());
    }

    @GetMapping("max-size")
    public int getMaxStructuredViewSize() {
        return presentationDefinitionService.getMaxStructuredViewSize();
    }

    @PostMapping("save-max-size")
    public void saveMaxStructuredViewSize(@RequestBody String maxStructuredViewSize) {
        presentationDefinitionService.saveMaxStructuredViewSize(maxStructuredViewSize);
    }
}
