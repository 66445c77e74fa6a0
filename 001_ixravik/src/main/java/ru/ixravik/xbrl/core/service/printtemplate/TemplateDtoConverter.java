/*
 * Converts between Template and DtoTemplate in both directions by copying the same eight fields
 * one by one into a newly created object. Unlike PrintTemplateDtoConverter, it has no @Component
 * annotation and also builds Templates back from DTOs.
 */
package ru.ixravik.xbrl.core.service.printtemplate;

import ru.ixravik.delta.pped.model.converterDTO.BaseConverter;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.printtemplate.dto.DtoTemplate;

public class TemplateDtoConverter extends BaseConverter<Template, DtoTemplate> {
    @Override
    public DtoTemplate toDto(Template obj) {
        DtoTemplate t = new DtoTemplate();

        // Neither direction checks for null, so a null argument throws NullPointerException on the
        // first getter call.
        t.setId(obj.getId());
        t.setCreateDate(obj.getCreateDate());
        t.setName(obj.getName());
        t.setVersion(obj.getVersion());
        t.setEntryPoint(obj.getEntryPoint());
        t.setEntryPointVersion(obj.getEntryPointVersion());
        t.setTaxonomyVersion(obj.getTaxonomyVersion());
        t.setTaxonomyDescriptionVersion(obj.getTaxonomyDescriptionVersion());

        return t;
    }

    @Override
    public Template toBaseObject(DtoTemplate obj) {
        // Any Template field outside the eight copied below keeps whatever value the Template
        // constructor gives it.
        Template t = new Template();

        t.setId(obj.getId());
        t.setCreateDate(obj.getCreateDate());
        t.setName(obj.getName());
        t.setVersion(obj.getVersion());
        t.setEntryPoint(obj.getEntryPoint());
        // The DTO's entry point version is carried over, so it survives a round trip
        // through the DTO.
        t.setEntryPointVersion(obj.getEntryPointVersion());
        t.setTaxonomyVersion(obj.getTaxonomyVersion());
        t.setTaxonomyDescriptionVersion(obj.getTaxonomyDescriptionVersion());

        return t;
    }
}
