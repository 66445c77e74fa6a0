/*
 * Pairs one concept aspect with a list of dimension aspects, and the list starts empty rather than
 * null.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.edit;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ConceptDimensionsAspectData {
    private AspectData concept;
    private List<AspectData> dimensionList;

    {
        dimensionList = new ArrayList<>();
    }
}
