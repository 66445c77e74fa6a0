/*
 * Holds one table cell: its text value, the aspects that place it (dimensions, period, concept)
 * and the numeric attributes copied from an AspectCellData. Jackson writes the value and those
 * attributes, while the aspect fields are marked @JsonIgnore. getXHash and getYHash reduce the
 * aspects to MD5 hex keys. The X key comes from the dimensions and the Y key from period plus
 * concept.
 */
package ru.ixravik.xbrl.converter.model.presentation_definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

/**
 * Модель значения ячейки
 */
@Data
public class StructuredViewValue {
    // значение
    private final String value;
    // значения измерений
    @JsonIgnore
    private final Map<String, String> memberValues;
    // измерения
    @JsonIgnore
    private final List<AspectData> dimensions;
    // период
    @JsonIgnore
    private final AspectData period;
    // элемент
    @JsonIgnore
    private final AspectData concept;

    private final String precision;

    private final String decimals;

    private final String unitId;

    private final Integer footnoteCount;

    /**
     * aspectCellData must be non-null; only its four attributes are copied and the object itself
     * is not kept, while memberValues and dimensions are stored by reference.
     */
    public StructuredViewValue(String value, Map<String, String> memberValues, List<AspectData> dimensions, AspectData period, AspectData concept, AspectCellData aspectCellData) {
        this.value = value;
        this.memberValues = memberValues;
        this.dimensions = dimensions;
        this.period = period;
        this.concept = concept;
        this.precision = aspectCellData.getPrecision();
        this.decimals = aspectCellData.getDecimals();
        this.unitId = aspectCellData.getUnitId();
        this.footnoteCount = aspectCellData.getFootnoteCount();
    }

    /**
     * Хэш по измерениям
     */
    public String getXHash() {
        // With no dimensions the key falls back to the period alone, so period must be non-null
        // here.
        if (CollectionUtils.isEmpty(this.dimensions)) {
            return DigestUtils.md5Hex(this.period.getAspectValue());
        }
        // Sorting by aspect name makes the same set of dimensions, given in any order, produce one
        // hash; it reorders the caller's list in place and needs it to be modifiable.
        this.dimensions.sort(Comparator.comparing(AspectData::getAspect));
        // Each part is the aspect name followed by its member value, taken from memberValues when
        // it has an entry and otherwise the raw value; e.g. b→m2 and a→m1 with {m1→X} become
        // "aX","bm2".
        List<String> collect = this.dimensions
                .stream()
                .map(a -> String.format("%s%s",
                        a.getAspect(),
                        this.memberValues.containsKey(a.getAspectValue()) ? this.memberValues.get(a.getAspectValue()) : a.getAspectValue()))
                .collect(Collectors.toList());
        // Parts are joined with no separator, so the example hashes "aXbm2".
        return DigestUtils.md5Hex(String.join("", collect));
    }

    /**
     * Хэш по строке (период + элемент)
     */
    public String getYHash() {
        // Period and concept values are concatenated with no separator; both must be non-null.
        return DigestUtils.md5Hex(this.period.getAspectValue() + this.concept.getAspectValue());
    }
}
