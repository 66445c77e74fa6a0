/*
 * Copies a taxonomy's identity, description dates and comments, file location and status flags
 * into its DTO. The nested entry points are handed to the entry-point converter, which groups them
 * by schema name. Only the entity-to-DTO direction is implemented, and toBaseObject returns null.
 */
package ru.ixravik.delta.pped.model.converterDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.ixravik.delta.pped.model.dto.DtoTaxonomy;
import ru.ixravik.xbrl.core.model_main.Taxonomy;

@Component
public class TaxonomyDtoConverter extends BaseConverter<Taxonomy, DtoTaxonomy> {

    /**
     * Converts the nested entry-point list; it keeps no state between calls, so one instance can
     * serve every conversion.
     */
    @Autowired
    TaxonomyEntryPointsConverter entryPointsConverter;

    @Override
    public DtoTaxonomy toDto(Taxonomy source) {
        DtoTaxonomy dtoTaxonomy = new DtoTaxonomy();
        dtoTaxonomy.setId(source.getId());
        dtoTaxonomy.setTaxonomyPackageIdentifier(source.getTaxonomyPackageIdentifier());
        dtoTaxonomy.setTaxonomyPackageName(source.getTaxonomyPackageName());
        dtoTaxonomy.setTaxonomyPackageVersion(source.getTaxonomyPackageVersion());
        dtoTaxonomy.setDescriptionVersion(source.getDescriptionVersion());
        dtoTaxonomy.setDescriptionDateBegin(source.getDescriptionDateBegin());
        dtoTaxonomy.setDescriptionDateEnd(source.getDescriptionDateEnd());
        dtoTaxonomy.setDescriptionDatePublic(source.getDescriptionDatePublic());
        dtoTaxonomy.setDescriptionComments(source.getDescriptionComments());
        // Entry points are merged by XSD name, so the DTO list can be shorter than the entity's
        // list.
        dtoTaxonomy.setDtoTaxonomyEntryPoints(entryPointsConverter.toDto(source.getTaxonomyEntryPoints()));
        dtoTaxonomy.setFileName(source.getFileName());
        dtoTaxonomy.setFilePath(source.getFilePath());
        dtoTaxonomy.setActive(source.getActive());
        dtoTaxonomy.setCurrent(source.getCurrent());
        dtoTaxonomy.setUploadTime(source.getUploadTime());
        return dtoTaxonomy;
    }

    @Override
    public Taxonomy toBaseObject(DtoTaxonomy base) {
        return null;
    }
}
