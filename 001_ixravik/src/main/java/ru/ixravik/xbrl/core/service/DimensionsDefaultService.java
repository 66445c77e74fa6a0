/*
 * Holds the map from each dimension to its default member for the currently loaded report. It uses
 * that map to drop explicit-member aspects that merely state the default. The map travels inside
 * XbrlReport as gzipped JSON: the static compress method builds those bytes from table-linkbase
 * structures, and decompress turns them back into a map. loadFromReport or the setter replaces the
 * map; until one of them runs, the map is null and removeDimensionsDefault does nothing.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.utils.GzipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class DimensionsDefaultService {

    private static final Logger log = LoggerFactory.getLogger(DimensionsDefaultService.class);

    private Map<String, String> dimensionsDefault;

    /**
     * decompressDimensionsDefault returns an empty map for null or unreadable bytes, so size()
     * here is called on a non-null map.
     */
    public void loadFromReport(XbrlReport xbrlReport) {
        dimensionsDefault = decompressDimensionsDefault(xbrlReport.getDimensionsDefaultJsonGzipped());
        log.info("DimensionsDefault reloaded, size = " + dimensionsDefault.size());
    }

    public Map<String, String> getDimensionsDefault() {
        return dimensionsDefault;
    }

    /**
     * Only the first structure with a non-empty map is encoded; defaults from later structures are
     * ignored. Returns null when no structure has defaults or when serialisation or compression
     * fails.
     */
    public static byte[] compressDimensionsDefault(List<TableLinkBaseStructure> tableLinkBaseStructures){

        // берем первую структуру с непустыми dimensionsDefault
        Optional<TableLinkBaseStructure> dd = tableLinkBaseStructures.stream()
                .filter(t -> t.getDimensionsDefault()!=null && t.getDimensionsDefault().size()>0)
                .findFirst();
        if (!dd.isPresent()) {
            return null;
        }
        byte[] gzipped;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(dd.get().getDimensionsDefault());
            gzipped = GzipUtils.compressString(json);
        } catch (JsonProcessingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
        return gzipped;
    }

    /**
     * Parses into a raw HashMap, so the entries are not checked to be strings. Null input and read
     * errors both give a new empty map.
     */
    public static Map<String, String> decompressDimensionsDefault(byte[] gzipped){
        if (gzipped==null) {
            return new HashMap<>();
        }
        String json = null;
        try {
            json = GzipUtils.decompressString(gzipped);
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, String> dimensionsDefault =
                    objectMapper.readValue(json, HashMap.class);
            return dimensionsDefault;
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return new HashMap<>();
        }

    }

    public void setDimensionsDefault(Map<String, String> dimensionsDefault) {
        this.dimensionsDefault = dimensionsDefault;
    }


    /**
     * Removes each aspect of DIMENSION type with an explicit-member dimension type whose member
     * equals that dimension's default. Removal goes through the iterator, so it happens in place
     * in the cell's list, and that list must support Iterator.remove. With defaults {"x:Axis" ->
     * "x:Def"}, an aspect x:Axis = x:Def is removed, while x:Axis = x:Other and typed dimensions
     * stay.
     */
    public void removeDimensionsDefault(AspectCellData aspectCellData) {
        if (dimensionsDefault == null) {
            return;
        }
        Iterator<AspectData> dimIterator = aspectCellData.getAspectDataList().iterator();
        while (dimIterator.hasNext()) {
            AspectData aspect = dimIterator.next();
            if (aspect.getType() != AspectType.DIMENSION) {
                continue;
            }
            if (!aspect.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)){
                continue;
            }
            String dimension = aspect.getAspect();
            String member = aspect.getAspectValue();
            if (! (dimensionsDefault.containsKey(dimension) && dimensionsDefault.get(dimension).equals(member) )) {
                continue;
            }
            dimIterator.remove();
        }
    }
}
