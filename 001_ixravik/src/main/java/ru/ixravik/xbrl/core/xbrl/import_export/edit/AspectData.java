/*
 * Holds one aspect, either a concept or a dimension member, along with labels, tag selectors and
 * typing details in mutable Lombok-generated properties. The static builders and the two partial
 * constructors fill only the fields that one kind of aspect needs and leave the rest null or
 * false. The copy constructor duplicates every field. isDimension and isConcept test only the type
 * field.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AspectData implements Serializable {

    private String aspect;
    private AspectType type;
    private String aspectValue;
    private PeriodType conceptPeriodType;
    private DimensionType dimensionType;
    private String domain;
    private String label;
    private String axisLabel;
    private String axisValueLabel;

    private boolean abstractNode;
    private String tagSelector;
    private String tag;
    private String periodFormula;
    /**
     * Boxed, unlike abstractNode, so it can hold null besides true and false. Unboxing a null
     * value throws NullPointerException.
     */
    private Boolean merge;
    private String xsdType;
    private String pattern;
    private DataType conceptDataType;
    private String repairTagSelector;
    private String axisId;
    private String hash;
    private String commonId;

    public AspectData(String aspect, AspectType type, String aspectValue, PeriodType conceptPeriodType) {
        this.aspect = aspect;
        this.type = type;
        this.aspectValue = aspectValue;
        this.conceptPeriodType = conceptPeriodType;
    }

    /**
     * conceptPeriodType stays null and abstractNode stays false.
     */
    public AspectData(String aspect, AspectType type, String aspectValue, String domain, String label, DimensionType dimensionType) {
        this.aspect = aspect;
        this.type = type;
        this.aspectValue = aspectValue;
        this.domain = domain;
        this.label = label;
        this.dimensionType = dimensionType;
    }

    /**
     * Copies all 21 fields one by one, and references are shared rather than cloned. A field added
     * to the class must also be added here, or copies will drop it.
     */
    public AspectData(AspectData that) {
        this.aspect = that.aspect;
        this.type = that.type;
        this.aspectValue = that.aspectValue;
        this.conceptPeriodType = that.conceptPeriodType;
        this.dimensionType = that.dimensionType;
        this.domain = that.domain;
        this.label = that.label;
        this.abstractNode = that.abstractNode;
        this.tagSelector = that.tagSelector;
        this.tag = that.tag;
        this.periodFormula = that.periodFormula;
        this.merge = that.merge;
        this.xsdType = that.xsdType;
        this.pattern = that.pattern;
        this.conceptDataType = that.conceptDataType;
        this.axisLabel = that.axisLabel;
        this.axisValueLabel = that.axisValueLabel;
        this.repairTagSelector = that.repairTagSelector;
        this.axisId = that.axisId;
        this.hash = that.hash;
        this.commonId = that.commonId;
    }

    /**
     * The aspect key is the fixed string "concept" and the concept name goes into aspectValue,
     * while the dimension fields stay null.
     */
    public static AspectData buildConcept(String concept) {
        AspectData aspectData = new AspectData();
        aspectData.setType(AspectType.CONCEPT);
        aspectData.setAspect("concept");
        aspectData.setAspectValue(concept);
        return aspectData;
    }

    /**
     * Domain is left null, which sets this apart from the typed form as well as dimensionType.
     */
    public static AspectData buildExplicitDimension(String dimension, String member) {
        AspectData aspectData = new AspectData();
        aspectData.setType(AspectType.DIMENSION);
        aspectData.setDimensionType(DimensionType.EXPLICIT_MEMBER);
        aspectData.setAspect(dimension);
        aspectData.setAspectValue(member);
        return aspectData;
    }


    /**
     * For example, ("d", "dom", "42") gives aspect "d", domain "dom" and aspectValue "42".
     */
    public static AspectData buildTypedDimension(String dimension, String domain, String domainValue) {
        AspectData aspectData = new AspectData();
        aspectData.setType(AspectType.DIMENSION);
        aspectData.setDimensionType(DimensionType.TYPED_MEMBER);
        aspectData.setAspect(dimension);
        aspectData.setDomain(domain);
        aspectData.setAspectValue(domainValue);
        return aspectData;
    }

    @JsonIgnore
    public boolean isDimension() {
        return this.type == AspectType.DIMENSION;
    }

    @JsonIgnore
    public boolean isConcept() {
        return this.type == AspectType.CONCEPT;
    }
}
