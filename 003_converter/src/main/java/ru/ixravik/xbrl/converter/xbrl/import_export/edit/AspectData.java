/*
 * Holds one aspect of a fact, either a concept or a dimension with its explicit member or typed
 * domain value, together with labels, tag selectors, period formula and type data. Lombok
 * generates the accessors, equals/hashCode over all fields and the no-arg and all-args
 * constructors. The static factories set only the fields that identify an aspect, while the copy
 * constructor carries over every field. The type checks are hidden from JSON, so they are never
 * written as properties.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

/**
 * Информация по аспекту
 */

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AspectData implements Serializable {

    //бизнес идентификатор аспекта
    //для измерения  - это QName измерения
    //для concept - строка concept
    private String aspect;
    //тип аспекта
    private AspectType type;
    //Значение измерения или концепта
    private String aspectValue;
    private PeriodType conceptPeriodType;
    private DimensionType dimensionType;

    // если аспект - это qName измерения, то domain является типизированным QName
    private String domain;

    //описание аспекта (измерения или концепта)
    //для измерения - это описание QName измерения
    //для концепта - это описание концепта
    private String label;
    private String axisLabel;
    private String axisValueLabel;

    /**
     * Primitive, so a new or factory-built aspect is non-abstract (false) unless set.
     */
    private boolean abstractNode;

    private String tagSelector;
    private String tag;

    private String periodFormula;

    /**
     * Boxed Booleans, so null (never set) stays distinct from false, and both compare by value in
     * equals.
     */
    private Boolean merge;
    private Boolean merged;

    private String xsdType;
    private String pattern;
    private DataType conceptDataType;

    private String repairTagSelector;
    private String axisId;
    private String hash;
    private String commonId;

    /**
     * Concept-style constructor; every field not passed stays null, and dimensionType in
     * particular is left unset.
     */
    public AspectData(String aspect, AspectType type, String aspectValue, PeriodType conceptPeriodType) {
        this.aspect = aspect;
        this.type = type;
        this.aspectValue = aspectValue;
        this.conceptPeriodType = conceptPeriodType;
    }

    /**
     * Dimension-style constructor; conceptPeriodType stays null here.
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
     * Copies each field reference one by one, so a copy equals its source under the generated
     * equals. A field added to the class must be added here too, or copies will silently drop it.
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
        this.merged = that.merged;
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
     * Uses the fixed identifier "concept" for every concept, so concept aspects differ only by
     * aspectValue; domain and dimensionType stay null.
     */
    public static AspectData buildConcept(String concept) {
        AspectData aspectData = new AspectData();
        aspectData.setType(AspectType.CONCEPT);
        aspectData.setAspect("concept");
        aspectData.setAspectValue(concept);
        return aspectData;
    }

    /**
     * The member QName goes into aspectValue and domain stays null.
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
     * Unlike the explicit case, the domain QName is stored separately and aspectValue holds the
     * typed value itself.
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

    /**
     * Both checks return false when type is null.
     */
    @JsonIgnore
    public boolean isDimension() {
        return type == AspectType.DIMENSION;
    }

    @JsonIgnore
    public boolean isConcept() {
        return type == AspectType.CONCEPT;
    }

}
