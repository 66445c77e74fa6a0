package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;

/**
 * Equality and hashing cover every field, mutable collections included, so editing one changes the
 * hash; don't mutate an instance while it is a key in a hash set or map.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class TLBUiModel {
    private String label;
    private String name;
    private Long roleId;
    //multiselect - выбор периода
    @JsonProperty("periods")
    Set<String> periodSet = new LinkedHashSet<>();
    //multiselect - выбор Z в рамках периода
    @JsonProperty("zAxises")
    Set<String> zSet = new LinkedHashSet<>();
    //количество листов на каждый период
    @JsonProperty("period")
    List<PeriodLevel> periodLevelList = new LinkedList<>();

    //колонки верхнего хидера
    @JsonProperty("columns")
    private List<ColumnHeader> columnList = new ArrayList<>();
    @JsonProperty("xyColumns")
    private List<ColumnHeader> xyColumnList = new ArrayList<>();

    private List<String> xRootAspectNodes;
    private List<String> yRootAspectNodes;
    private String yRootHash;
    private String xRootHash;
    /**
     * Lombok names these accessors isXRcCodePresent/setXRcCodePresent and
     * isYRcCodePresent/setYRcCodePresent.
     */
    private boolean isXRcCodePresent;
    private boolean isYRcCodePresent;

    //однозначно хранит всю группировку по вертикальной оси Z
    //каждый Z - это уникальное сочетание значений размерностей с отсутствием возможности группировки
    //пример [[CU=001, BC=1],[CU=002, BC=1]]
    private List<List<String>> zGroupLists = new ArrayList<>();


    @Deprecated
    @JsonIgnore
    private String filePath;

    //дефолтные значения типизированных размерностей
    private Map<String, String> dimensionsDefault = new HashMap<>();

    //тут хранятся списки значений перечислений, сопоставленные keyId
    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();

    //паттерны для типизированных размерностей
    private Map<String, String> dimensionPattens = new HashMap<>();

    private TableLinkBaseStructure staticStructure;

    @JsonIgnore
    public Set<String> getPeriodSet() {
        return periodSet;
    }

    @JsonIgnore
    public Set<String> getZSet() {
        return zSet;
    }

    public List<List<String>> getZGroupLists() {
        return zGroupLists;
    }

    @JsonIgnore
    public List<PeriodLevel> getPeriodLevelList() {
        return periodLevelList;
    }
}
