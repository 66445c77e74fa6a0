/*
 * Collapses a list of taxonomy entry points into one DTO for each XSD name, where the name comes
 * from the entry-point service for each point's schema path. Points that share a name are merged:
 * a later point's type and Russian-text fields overwrite the earlier ones, and each version adds a
 * key to the DTO's path map pointing at its schema path. A LinkedHashMap keeps the DTOs in the
 * order in which each name first appears.
 */
package ru.ixravik.delta.pped.model.converterDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.ixravik.delta.pped.model.dto.DtoTaxonomyEntryPoint;
import ru.ixravik.xbrl.core.model_main.TaxonomyEntryPoint;
import ru.ixravik.xbrl.core.service.taxonomy.TaxanomyEntryPointServiceImpl;

@Component
public class TaxonomyEntryPointsConverter extends BaseConverter<List<TaxonomyEntryPoint>, List<DtoTaxonomyEntryPoint>> {

    @Autowired
    TaxanomyEntryPointServiceImpl taxanomyEntryPointService;

    @Override
    public List<DtoTaxonomyEntryPoint> toDto(List<TaxonomyEntryPoint> source) {
        LinkedHashMap<String, DtoTaxonomyEntryPoint> dtoTaxonomyEntryPointList = new LinkedHashMap<String, DtoTaxonomyEntryPoint>();
        for (TaxonomyEntryPoint entryPoint : source) {
            String nameXsd = taxanomyEntryPointService.getEntryPointNameXsd(entryPoint.getPathToXsd());
            DtoTaxonomyEntryPoint dtoEntryPoint;
            // Reusing the DTO already stored under this name is what merges several versions of
            // one entry point into a single DTO.
            if (dtoTaxonomyEntryPointList.containsKey(nameXsd)) {
                dtoEntryPoint = dtoTaxonomyEntryPointList.get(nameXsd);
            } else {
                dtoEntryPoint = new DtoTaxonomyEntryPoint();
            }
            dtoEntryPoint.setNfoType(entryPoint.getNfoType());
            dtoEntryPoint.setReportType(entryPoint.getReportType());
            dtoEntryPoint.setReportPeriodType(entryPoint.getReportPeriodType());
            // The version key is the entry point's own version or, when that is null, the owning
            // taxonomy's description version; two points with the same key leave only the last
            // path.
            if (entryPoint.getEntryPointVersion() != null) {
                dtoEntryPoint.getPathToXsd().put(entryPoint.getEntryPointVersion(), entryPoint.getPathToXsd());
            } else {
                dtoEntryPoint.getPathToXsd().put(entryPoint.getTaxonomy().getDescriptionVersion(), entryPoint.getPathToXsd());
            }
            dtoEntryPoint.setNfoTypeRus(entryPoint.getNfoTypeRus());
            dtoEntryPoint.setReportTypeRus(entryPoint.getReportTypeRus());
            dtoEntryPoint.setReportTypeRusSafe(entryPoint.getReportTypeRusSafe());
            dtoEntryPoint.setReportPeriodTypeRus(entryPoint.getReportPeriodTypeRus());
            dtoEntryPoint.setReportMsgRus(entryPoint.getReportMsgRus());
            // Putting a value again under an existing key keeps that key's original position in
            // the map, so the order of first appearance holds.
            dtoTaxonomyEntryPointList.put(taxanomyEntryPointService.getEntryPointNameXsd(entryPoint.getPathToXsd()), dtoEntryPoint);
        }
        return new ArrayList<DtoTaxonomyEntryPoint>(dtoTaxonomyEntryPointList.values());
    }

    @Override
    public List<TaxonomyEntryPoint> toBaseObject(List<DtoTaxonomyEntryPoint> base) {
        return null;
    }
}
