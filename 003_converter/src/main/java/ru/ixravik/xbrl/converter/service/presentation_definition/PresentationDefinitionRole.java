/*
 * Serializable Lombok data holder for a role's text fields plus lists of string pairs and
 * string-keyed maps, with no behaviour beyond generated accessors, equals, hashCode and toString.
 * The all-args constructor takes parameters in field declaration order, so reordering fields
 * changes its signature.
 */
package ru.ixravik.xbrl.converter.service.presentation_definition;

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

import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.enums.AxisType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PresentationDefinitionRole implements Serializable {
    private String roledefinition;
    private String title;
    private String systemId;
    private String code;

    /**
     * After no-args construction, each collection from here through conceptPeriodTypes starts
     * empty rather than null, so callers can add to it directly.
     */
    private List<Pair<String, String>> dimensions = new ArrayList<>();
    private Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = new HashMap<>();
    private List<Pair<String, String>> periods = new ArrayList<>();

    private Map<String, String> xsdTypes = new HashMap<>();
    private Map<String, String> patterns = new HashMap<>();
    private List<Pair<String, String>> concepts = new ArrayList<>();
    private Map<String, String> domains = new HashMap<>();
    private Map<String, String> dimensionsDefault = new HashMap<>();
    /**
     * Backed by the Apache Commons HashedMap, not java.util.HashMap, though the field is typed as
     * Map.
     */
    private Map<String, AxisType> dimensionsAxisType = new HashedMap();
    private Map<String, Long> filterIds = new HashMap<>();
    private Map<String, DataType> conceptDataTypes = new HashMap<>();
    private Map<String, PeriodType> conceptPeriodTypes = new HashMap<>();

    /**
     * Jackson skips this field and the three below when writing JSON, and no-args construction
     * leaves them null.
     */
    @JsonIgnore
    private Map<String, List<EnumerateItem>> enumerations;
    @JsonIgnore
    private List<String> openDimensions;
    @JsonIgnore
    private List<String> abstractConcepts;
    @JsonIgnore
    private String defaultPeriod;
}
