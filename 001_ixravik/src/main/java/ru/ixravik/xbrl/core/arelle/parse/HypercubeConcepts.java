/*
 * Plain data holder that pairs a hypercube with its root concept and records whether it is of the
 * ALL or NOT_ALL kind.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class HypercubeConcepts {
    private DimConcept hypercube;
    private DimConcept rootConcept;
    private HypercubeType hypercubeType;
}
