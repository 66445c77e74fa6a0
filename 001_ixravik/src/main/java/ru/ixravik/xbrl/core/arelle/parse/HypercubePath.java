/*
 * Data holder for one path into a hypercube: a concept, its dimension list (starting empty) and
 * the hypercube type.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;

@Data
public class HypercubePath {
    private List<XbrlContextDimension> dimensions = new ArrayList<>();
    private String concept;
    private HypercubeType hypercubeType;
}
