/*
 * Mutable Lombok data holder that groups a hypercube, its root concept and the hypercube's type.
 */
package ru.ixravik.xbrl.converter.arelle.parse;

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
