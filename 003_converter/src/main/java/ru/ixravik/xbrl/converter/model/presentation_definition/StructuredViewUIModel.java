/*
 * Holds everything the client needs to draw one table: column headers, row levels, cell values,
 * and lookup maps keyed by name for dimensions, members, periods, concepts, types, patterns,
 * domains and filter ids. Lombok's @Data generates the accessors, equals, hashCode and toString.
 * Every collection field starts out empty rather than null, so builders can add to it straight
 * away unless a setter later replaces it. Jackson writes the column list as "columns" and the row
 * levels as "yAxis". The axis-type map uses the commons-collections HashedMap, while the other
 * maps use java.util.HashMap.
 */
package ru.ixravik.xbrl.converter.model.presentation_definition;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.enums.AxisType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRoleMember;

/**
 * Модели визуального представления таблицы на клиенте
 */
@Data
public class StructuredViewUIModel {
    // колонки
    @JsonProperty("columns")
    private List<ColumnHeader> columnList = new ArrayList<>();
    // строки
    @JsonProperty("yAxis")
    private List<YLevel> yLevelList = new LinkedList<>();
    // метка
    private String label;
    // имя
    private String name;
    // id роли
    private Long roleId;
    // значение по умолчанию измерения
    private Map<String, String> dimensionsDefault = new HashMap<>();
    // перечисления
    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();
    // паттерн для измерения
    private Map<String, String> dimensionPattens = new HashMap<>();
    // значения таблицы
    private List<StructuredViewValue> values = new LinkedList<>();
    // измерения
    private List<Pair<String, String>> dimensions = new ArrayList<>();
    // значения измерений
    private Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = new HashMap<>();
    // периоды
    private List<Pair<String, String>> periods = new ArrayList<>();
    // типы элементов
    private Map<String, String> xsdTypes = new HashMap<>();
    // паттерны для элементов
    private Map<String, String> patterns = new HashMap<>();
    // элементы
    private List<Pair<String, String>> concepts = new ArrayList<>();
    // домен
    private Map<String, String> domains = new HashMap<>();
    // тип оси
    private Map<String, AxisType> dimensionsAxisType = new HashedMap<>();
    // тип данных для элемента
    private Map<String, DataType> conceptDataTypes = new HashMap<>();
    // тип периода для элемента
    private Map<String, PeriodType> conceptPeriodTypes = new HashMap<>();
    // id фильтров
    private Map<String, Long> filterIds = new HashMap<>();

    @JsonIgnore
    public List<YLevel> getyLevelList() {
        // Hands back the live list, not a copy, so anything a caller adds or removes changes this
        // model.
        return yLevelList;
    }
}
