/*
 * Represents one cell value of the structured view together with its numeric attributes and the
 * aspects that place it on the grid. getXHash and getYHash reduce those aspects to MD5 hex keys,
 * so values with the same dimension members, or the same period and concept, get equal keys. The
 * member map and the aspect fields are kept out of JSON by @JsonIgnore.
 */
package ru.ixravik.xbrl.core.model.presentation_definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Data
@AllArgsConstructor
public class StructuredViewValue {
    private final String value;
    @JsonIgnore
    private final Map<String, String> memberValues;
    @JsonIgnore
    private final List<AspectData> dimensions;
    @JsonIgnore
    private final AspectData period;
    @JsonIgnore
    private final AspectData concept;

    private final String precision;
    private final String decimals;
    private final String unitId;

    private final Integer footnoteCount;

    /**
     * Copies precision, decimals, unit and footnote count out of aspectCellData, which must
     * therefore be non-null.
     */
    public StructuredViewValue(String value, Map<String, String> memberValues, List<AspectData> dimensions,
                               AspectData period, AspectData concept, AspectCellData aspectCellData) {
        this.value = value;
        this.memberValues = memberValues;
        this.dimensions = dimensions;
        this.period = period;
        this.concept = concept;

        precision = aspectCellData.getPrecision();
        decimals = aspectCellData.getDecimals();
        unitId = aspectCellData.getUnitId();

        footnoteCount = aspectCellData.getFootnoteCount();
    }

    // Hash of the dimension/member combination (sorted by aspect); falls back to the period when there are no dimensions
    public String getXHash() {
        // With null or empty dimensions, only the period value is hashed, so period must be set.
        if (CollectionUtils.isEmpty(dimensions)) {
            return DigestUtils.md5Hex(period.getAspectValue());
        }

        // Sorts the list passed to the constructor in place, so the hash does not depend on input
        // order.
        dimensions.sort(Comparator.comparing(AspectData::getAspect));
        List<String> collect = dimensions.stream()
                .map(a -> String.format("%s%s", a.getAspect(), memberValues.containsKey(a.getAspectValue()) ? memberValues.get(a.getAspectValue()) : a.getAspectValue()))
                .collect(Collectors.toList());
        // Joins the parts with no separator, for example "Am1Bm2", and hashes the result.
        return DigestUtils.md5Hex(String.join("", collect));
    }

    public String getYHash() {
        // Both period and concept must be non-null here.
        return DigestUtils.md5Hex(period.getAspectValue() + concept.getAspectValue());
    }
}
