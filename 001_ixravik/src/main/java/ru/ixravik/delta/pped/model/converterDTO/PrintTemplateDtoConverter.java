/*
 * Spring bean that maps a Template to a new DtoTemplate by copying the id, creation date, name,
 * version, entry point and both taxonomy version fields one to one.
 */
package ru.ixravik.delta.pped.model.converterDTO;

import org.springframework.stereotype.Component;

import ru.ixravik.xbrl.core.service.printtemplate.dto.DtoTemplate;
import ru.ixravik.xbrl.core.model_main.Template;

/**
 * Injecting this bean by name needs this exact string, not the default name derived from the
 * class.
 */
@Component("ppedPrintTemplateDtoConverter")
public class PrintTemplateDtoConverter extends BaseConverter<Template, DtoTemplate> {

    @Override
    public DtoTemplate toDto(Template source) {
        DtoTemplate dtoTemplate = new DtoTemplate();
        dtoTemplate.setId(source.getId());
        dtoTemplate.setCreateDate(source.getCreateDate());
        dtoTemplate.setName(source.getName());
        dtoTemplate.setVersion(source.getVersion());
        dtoTemplate.setEntryPoint(source.getEntryPoint());
        dtoTemplate.setTaxonomyVersion(source.getTaxonomyVersion());
        dtoTemplate.setTaxonomyDescriptionVersion(source.getTaxonomyDescriptionVersion());
        return dtoTemplate;
    }

    @Override
    public Template toBaseObject(DtoTemplate base) {
        return null;
    }
}
