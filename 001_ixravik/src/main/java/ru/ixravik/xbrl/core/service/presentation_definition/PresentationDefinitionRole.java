package ru.ixravik.xbrl.core.service.presentation_definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.enums.AxisType;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;

/**
 * Lombok's all-args constructor takes fields in declaration order, and the first four are all
 * String, so reordering fields swaps constructor arguments without a compile error.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PresentationDefinitionRole implements Serializable {

    private String roledefinition;
    private String title;
    private String systemId;
    private String code;

    /**
     * These initializers apply only with the no-args constructor; the all-args constructor stores
     * whatever it is given, including null.
     */
    private List<Pair<String, String>> dimensions = new ArrayList<>();//Размерность->подпись размерности
    private Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = new HashMap<>();
    private List<Pair<String, String>> periods = new ArrayList<>();
    private Map<String, String> xsdTypes = new HashMap<>();//Размерность->тип (например, member, date, string...)
    private Map<String, String> patterns=new HashMap<>();//Размерность->паттерн
    private List<Pair<String, String>> concepts = new ArrayList<>();//code->label
    private Map<String, String> domains = new HashMap<>();//Размерность->домен размерности
    private Map<String, String> dimensionsDefault = new HashMap<>();//Размерность->размерность по-умолчанию
    private Map<String,AxisType> dimensionsAxisType=new HashedMap<>();//размерность->тип (строка, колонка)
    private Map<String, Long> filterIds = new HashMap<>();//значение существительного (в нижнем регистре)-> фильтрId (для открытых размерностей)
    private Map<String, DataType> conceptDataTypes = new HashMap<>();//Содержит код концепта->Data Type
    private Map<String, PeriodType> conceptPeriodTypes = new HashMap<>();//Содержит код_концепта->PeriodType
    /**
     * Jackson neither writes nor reads the ignored fields, so after a JSON round trip they are
     * null; having no initializer, they are also null after no-args construction.
     */
    @JsonIgnore private Map<String, List<EnumerateItem>> enumerations;//список перечислений (для конструирования меню выбора)
    @JsonIgnore private List<String> openDimensions;//список открытых параметров (для заполнения в свойствах фильтра поля)

    @JsonIgnore private List<String> abstractConcepts; //список абстрактных концептов (Например, ЧИ, ОД, НРД,..)

    @JsonIgnore private  String defaultPeriod;//значение таксономического (по-умолчанию) периода

}
