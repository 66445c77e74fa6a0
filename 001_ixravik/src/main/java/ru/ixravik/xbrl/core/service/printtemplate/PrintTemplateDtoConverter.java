/*
 * Spring component that turns a Template into a new DtoTemplate by copying the id, creation date,
 * name, version, entry point and its version, and the taxonomy and taxonomy description versions.
 */
package ru.ixravik.xbrl.core.service.printtemplate;

import org.springframework.stereotype.Component;

import ru.ixravik.delta.pped.model.converterDTO.BaseConverter;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.printtemplate.dto.DtoTemplate;

@Component
public class PrintTemplateDtoConverter extends BaseConverter<Template, DtoTemplate> {
    @Override
    public DtoTemplate toDto(Template obj) {
        DtoTemplate result = new DtoTemplate();
        // A null Template fails here with NullPointerException, since obj is dereferenced without
        // a check.
        result.setId(obj.getId());
        result.setCreateDate(obj.getCreateDate());
        result.setName(obj.getName());
        result.setVersion(obj.getVersion());
        result.setEntryPoint(obj.getEntryPoint());
        result.setEntryPointVersion(obj.getEntryPointVersion());
        result.setTaxonomyVersion(obj.getTaxonomyVersion());
        result.setTaxonomyDescriptionVersion(obj.getTaxonomyDescriptionVersion());

        return result;
    }

    @Override
    public Template toBaseObject(DtoTemplate dto) {
        return null;
    }
}
