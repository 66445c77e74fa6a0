/*
 * Holds one table cell of an XBRL import or export: its raw value, numeric attributes, unit,
 * footnote data and the list of AspectData that describes its concept, dimensions and period. Most
 * lookups scan that list by AspectType, and where several entries match they keep the last one in
 * list order. prepare normalises the value before validate checks it against the concept's XSD
 * type and pattern. The build methods turn dimensions, concept and period into strings for
 * comparison, hashing and logging. Lombok supplies accessors, equals and hashCode, and @JsonIgnore
 * keeps the derived getters out of JSON output.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.import_export.CellValidator;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.utils.AspectUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;

@Data
@NoArgsConstructor
public class AspectCellData implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(AspectCellData.class);

    private Long roleId;
    private String roleLabel;
    /**
     * Starts empty so that a no-arg instance can be searched at once. The list constructor and the
     * setter replace it with the caller's list, which may be null.
     */
    private List<AspectData> aspectDataList = new ArrayList<>();

    private String cellValue;
    private String address;
    private String decimals;
    private String precision;
    private String unitId;
    private Long footnoteId;
    private Integer footnoteCount;
    private boolean merged;
    private boolean isAbstractNode;

    public AspectCellData(List<AspectData> aspectDataList) {
        this.aspectDataList = aspectDataList;
    }

    /**
     * Copies value, decimals, precision and unit from the XbrlValue, converting the numbers to
     * strings and keeping nulls as null.
     */
    public AspectCellData(XbrlValue xbrlValue) {
        this.setCellValue(xbrlValue.getValue());
        this.setDecimals(xbrlValue.getDecimals() != null ? xbrlValue.getDecimals().toString() : null);
        this.setPrecision(xbrlValue.getPrecision() != null ? xbrlValue.getPrecision().toString() : null);
        this.setUnitId(xbrlValue.getXbrlUnit());

        // Unpacks the aspect list on the XbrlValue first when it has not been built, so the cell
        // receives a populated list. The cell then holds that same list object.
        if (xbrlValue.getAspectDataList() == null) {
            xbrlValue.unpackAspectDataList();
        }
        this.setAspectDataList(xbrlValue.getAspectDataList());
    }

    /**
     * Skips entries without a type and returns the last PERIOD entry, or null when there is none.
     */
    @JsonIgnore
    public AspectData getPeriodAspect() {
        Optional<AspectData> periodAspect = aspectDataList.stream()
                .filter(a -> a.getType() != null)
                .filter(a -> a.getType().equals(AspectType.PERIOD))
                .reduce((a, b) -> b);
        return periodAspect.orElse(null);

    }

    @JsonIgnore
    public AspectData getConcept() {
        return getConceptByStream(aspectDataList);
    }


    @JsonIgnore
    public AspectData getTagLabel() {
        Optional<AspectData> aspectDataOptional = aspectDataList.stream()
                .filter(a -> a.getType() != null)
                .filter(a -> a.getType().equals(AspectType.TAG_LABEL))
                .reduce((a, b) -> b);
        return aspectDataOptional.orElse(null);
    }


    /**
     * First looks for the last CONCEPT whose tag equals the given tag. When the tag is null or
     * nothing matches, it falls back to the last untagged CONCEPT. Unlike getConcept, abstract
     * nodes are not excluded.
     */
    @JsonIgnore
    public AspectData getConceptByTag(String tag) {
        AspectData d = null;
        if (tag != null) {
            Optional<AspectData> aspectDataOptional = aspectDataList.stream()
                    .filter(a -> a.getType() != null)
                    .filter(a -> a.getType().equals(AspectType.CONCEPT))
                    .filter(a -> tag.equals(a.getTag()))
                    .reduce((a, b) -> b);
            d = aspectDataOptional.orElse(null);
        }
        if (d != null) {
            return d;
        }
        Optional<AspectData> aspectDataOptional = aspectDataList.stream()
                .filter(a -> a.getType() != null)
                .filter(a -> a.getType().equals(AspectType.CONCEPT))
                .filter(a -> a.getTag() == null)
                .reduce((a, b) -> b);
        return aspectDataOptional.orElse(null);
    }

    /**
     * Prefers the last non-abstract CONCEPT. Only when every concept is abstract does it return
     * the last concept overall, and it returns null when there are no concepts.
     */
    @JsonIgnore
    public static AspectData getConceptByStream(List<AspectData> aspectDataList) {
        Optional<AspectData> aspectDataOptional = aspectDataList.stream()
                .filter(a -> a.getType() != null)
                .filter(a -> a.getType().equals(AspectType.CONCEPT))
                .filter(a -> !a.isAbstractNode())
                .reduce((a, b) -> b);
        if (aspectDataOptional.isPresent()) {
            return aspectDataOptional.get();
        }

        aspectDataOptional = aspectDataList.stream()
                .filter(a -> a.getType() != null)
                .filter(a -> a.getType().equals(AspectType.CONCEPT))
                .reduce((a, b) -> b);
        return aspectDataOptional.orElse(null);
    }


    /**
     * Consumes the given stream, so the caller cannot reuse it afterwards.
     */
    @JsonIgnore
    public static AspectData getLastDimensionByStream(Stream<AspectData> stream){
            Optional<AspectData> aspectDataOptional = stream
                    .filter(a -> a.getType() != null)
                    .filter(a -> a.getType().equals(AspectType.DIMENSION))
                    .reduce((a, b) -> b);
            return aspectDataOptional.orElse(null);
    }

    @JsonIgnore
    public List<AspectData> getDimensions() {
        return getDimensionsByStream(aspectDataList.stream());
    }


    /**
     * A null stream yields an empty holder. Dimensions are appended in stream order without
     * removing duplicates, a later CONCEPT replaces an earlier one, and other types are ignored.
     */
    @JsonIgnore
    public static ConceptDimensionsAspectData getConceptAndDimensionsByStream(Stream<AspectData> aspectDataList) {
        ConceptDimensionsAspectData conceptDimensionsAspectData = new ConceptDimensionsAspectData();
        if (aspectDataList == null){
            return conceptDimensionsAspectData;
        }
        aspectDataList.forEach(aspectData -> {
            AspectType type = aspectData.getType();
            if (type == null) {
                return;
            }
            switch (type) {
                case DIMENSION:
                    conceptDimensionsAspectData.getDimensionList().add(aspectData);
                    break;
                case CONCEPT:
                    conceptDimensionsAspectData.setConcept(aspectData);
                    break;
            }
        });
        return conceptDimensionsAspectData;
    }

    /**
     * Duplicates are removed by aspect name, so the order of the result follows a HashMap, not the
     * stream.
     */
    @JsonIgnore
    public static List<AspectData> getDimensionsByStream(Stream<AspectData> stream){
        List<AspectData> dimensions = stream
                .filter(a -> a.getType() != null)
                .filter(a -> a.getType().equals(AspectType.DIMENSION))
                .collect(Collectors.toList());
        return removeDimensionDuplicates(dimensions);
    }

    /**
     * Returns true when there is no concept to check. ENUM2 concepts are checked only against
     * their XSD type, while all others must also match the concept's pattern. Call prepare first
     * so that a decimal written with a comma is normalised.
     */
    public boolean validate() {
        AspectData concept = getConcept();
        if (concept != null) {
            if (concept.getConceptDataType() == DataType.ENUM2) { // нет паттерна
                return CellValidator.validateSafe(cellValue, concept.getXsdType());
            }
            return CellValidator.validateSafe(cellValue, concept.getXsdType()) &&
                    CellValidator.validatePattern(cellValue, concept.getPattern());
        }
        return true;
    }

    // подготовка для валидации
    public void prepare() {
        // для decimal заменяет , на .
        AspectData concept = getConcept();
        if (concept != null) {
            String type = concept.getXsdType();
            // Only the exact XSD type "decimal" is normalised, and every comma is replaced, so
            // "12,5" becomes "12.5".
            if (type != null && type.equals("decimal") && cellValue != null) {
                cellValue = cellValue.replaceAll(",", ".");
            }
        }
    }

    /**
     * A later dimension with the same aspect name overwrites an earlier one, so when two entries
     * share one axis the last one wins.
     */
    private static List<AspectData> removeDimensionDuplicates(List<AspectData> aspectData) {
        Map<String, AspectData> map = new HashMap<>();
        aspectData.forEach(d -> {
            AspectData data = map.put(d.getAspect(), d);
        });
        return map.keySet().stream().map(k -> map.get(k)).collect(Collectors.toList());
    }

    /**
     * Produces "concept dimensions period" separated by single spaces, with an empty concept name
     * when there is no concept. The dimension part is built after
     * XbrlContextDimension.removeDefaultDimensions filters the dimensions against
     * dimensionsDefault. The period dates come from AspectUtils, given the concept and the cell's
     * default period.
     */
    public String buildCompareAspectString(Map<String, String> dimensionsDefault) {
        AspectData concept = getConcept();
        String conceptName = Optional.ofNullable(concept).map(AspectData::getAspectValue).orElse("");
        String dimensionsString = buildDimensionStringWithoutDefault(dimensionsDefault);
        PeriodDates defaultPeriodDates = AspectUtils.getDefaultPeriodDates(this);
        PeriodDates periodDates = AspectUtils.getPeriodDatesForConceptOrDefault(this.getAspectDataList(), concept, defaultPeriodDates);
        String periodString = periodDates.formatDate();
        return String.format("%s %s %s", conceptName, dimensionsString, periodString);
    }

    public String buildDimensionString() {
        List<AspectData> dimensions = getDimensions();
        List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensions);
        return XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
    }

    public String buildDimensionStringWithoutDefault(Map<String, String> dimensionsDefault) {
        List<AspectData> dimensions = getDimensions();
        dimensions = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
        List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensions);
        return XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
    }

    /**
     * Feeds the same deduplicated dimension list as buildDimensionString to the hash builder
     * instead of the string builder.
     */
    public String buildDimensionHash() {
        List<AspectData> dimensions = getDimensions();
        List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.buildFromAspectDataList(dimensions);
        return XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
    }

    /**
     * Matches by aspect name only, so the dimension's member value is not compared.
     */
    public boolean hasDimension(String d) {
        return this.getDimensions().stream().anyMatch(a -> a.getAspect().equals(d));
    }

    /**
     * A missing concept or period appears as an empty string; the period shown is the last PERIOD
     * entry.
     */
    public String toShortString() {
        Optional<AspectData> concept = Optional.ofNullable(getConcept());
        String conceptValue = concept.map(AspectData::getAspectValue).orElse("");
        AspectData periodAspect = getPeriodAspect();
        Optional<AspectData> period = Optional.empty();
        if (periodAspect != null) {
            period = Optional.of(periodAspect);
        }
        String periodValue = period.map(AspectData::getAspectValue).orElse("");
        return String.format("Value %s concept %s period %s dimensions %s ",
                cellValue,
                conceptValue,
                periodValue,
                buildDimensionString());
    }
}
