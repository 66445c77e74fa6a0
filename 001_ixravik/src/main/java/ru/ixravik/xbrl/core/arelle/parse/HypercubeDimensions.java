/*
 * Holds the dimension combinations a hypercube allows and answers whether a given set of context
 * dimensions fits them. The constructor removes from each combination any dimension whose member
 * is the default for that dimension, so default members never have to be matched. contains then
 * checks each requested dimension on its own against all stored combinations.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Data
@NoArgsConstructor
public class HypercubeDimensions {
    /**
     * Field initializers run before this body, so the empty list declared below is replaced by the
     * filtered one.
     */
    public HypercubeDimensions(List<List<XbrlContextDimension>> hypercubeDimensions,
                               Map<String, String> dimensionsDefault) {
        var hypercubeDimensionsWithowtDefault = removeDefaultDimensions(hypercubeDimensions, dimensionsDefault);

        this.hypercubeDimensions = hypercubeDimensionsWithowtDefault;
    }
    private static final Logger log = LoggerFactory.getLogger(HypercubeDimensions.class);
    List<List<XbrlContextDimension>> hypercubeDimensions = new ArrayList<>();

    /**
     * True when every given dimension appears in at least one stored combination. Explicit members
     * must match both dimension and member, while other types need only the dimension. Each
     * dimension may match a different combination: with [[A=x],[B=y]], the query [A=x, B=y]
     * returns true. An empty query returns true.
     */
    public boolean contains(List<XbrlContextDimension> dimensions) {
        return dimensions.stream()
                .allMatch(d -> hypercubeDimensions.stream()
                        .anyMatch(hcDims -> hcDims.stream()
                                .anyMatch(hcDim ->
                                        d.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER) ?
                                                d.getDimension().equals(hcDim.getDimension()) && d.getMember().equals(hcDim.getMember())
                                                :
                                                d.getDimension().equals(hcDim.getDimension())
                                )
                        )
                );
    }

    /**
     * Returns the input list itself when the default map is null or empty; otherwise it builds new
     * lists.
     */
    private List<List<XbrlContextDimension>> removeDefaultDimensions(List<List<XbrlContextDimension>> hcDimensions, Map<String, String> dimensionsDefault) {
        if (CollectionUtils.isEmpty(dimensionsDefault)) {
            return hcDimensions;
        }

        var dimensionsWithoutDefault = new ArrayList<List<XbrlContextDimension>>();
        hcDimensions.forEach(xbrlContextDimensions -> {
            var dimList = new ArrayList<XbrlContextDimension>();
            xbrlContextDimensions.forEach(xbrlContextDimension -> {
                // An entry is dropped only when its dimension has a default and its member equals
                // that default.
                if (dimensionsDefault.containsKey(xbrlContextDimension.getDimension()) &&
                    dimensionsDefault.get(xbrlContextDimension.getDimension()).equals(xbrlContextDimension.getMember())) {
                    log.info("HypercubeDimensions: Removed dimensionDefault {} {} ", xbrlContextDimension.getDimension(), xbrlContextDimension.getMember());
                } else {
                    dimList.add(xbrlContextDimension);
                }
            });
            // Inner lists are added even when they end up empty, so the outer list keeps one entry
            // per original combination.
            dimensionsWithoutDefault.add(dimList);
        });
        return dimensionsWithoutDefault;
    }
}
