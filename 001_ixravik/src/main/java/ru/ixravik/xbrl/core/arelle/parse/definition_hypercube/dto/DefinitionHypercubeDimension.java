package ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 * Измерение гиперкуба и его члены. Serializable, as DefinitionHypercube is cloned by serialization.
 */
@Data
public class DefinitionHypercubeDimension implements Serializable {

    /**
     * qName измерения
     */
    private String dimension;

    private DimensionType dimensionType;

    /**
     * qName членов измерения
     */
    private Set<String> members = new HashSet<>();
}
