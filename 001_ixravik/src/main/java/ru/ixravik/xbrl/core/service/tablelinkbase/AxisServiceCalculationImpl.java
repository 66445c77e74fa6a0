/*
 * Finds which axis member ids of a table have stored fact values. For each pair of an x entry and
 * a y node, it merges the x, y and z aspect data, takes the concept and dimensions from the
 * result, and checks whether any stored context of that concept has the same dimension hash. A
 * match adds the ids listed for that x key and y node, then the walk recurses into the y node's
 * children. Hashes are loaded from the database once per concept and kept in a cache shared by all
 * threads until clearConceptCache is called. A counter under this object's monitor adds up the
 * rows loaded.
 */
package ru.ixravik.xbrl.core.service.tablelinkbase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.ConceptDimensionsAspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.TypedAspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class AxisServiceCalculationImpl implements AxisServiceCalculation {

    private static final Logger log = LoggerFactory.getLogger(AxisServiceCalculationImpl.class);

    /**
     * Keyed by the concept's aspect value. Each value maps a dimensions hash to a list holding
     * that hash once per stored row, e.g. rows h1, h2, h1 give {h1=[h1,h1], h2=[h2]}. Entries are
     * added on the first miss for a concept and removed only by clearConceptCache. The async calls
     * use this same map.
     */
    private Map<String, Map<String, List<String>>>  cachedConcepts = new ConcurrentHashMap<>();

    private long timer;

    /**
     * Total number of rows fetched by calculateCacheContextForConcept. Every read, reset and
     * increment holds this object's monitor, so parallel async calculations all add to one total.
     */
    private long counter;

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    @Async("calculation")
    public Future<Set<String>> calculateByFactAsync(AxisMemberHierarchy y, Map<String, TypedAspectData> flatX, Map<String, TypedAspectData> flatY, List<AspectData> zAspectData, Map<String, String> dimensionsDefault, Map<String, List<String>> flatXId, Map<String, List<String>> flatYId) {
        // Copies the x and y maps into new HashMaps, with null turned into an empty map, before
        // running on the "calculation" executor. The copy is shallow, so the aspect lists are
        // still shared. With an empty x map no cell is checked at any depth and the Future returns
        // an empty set. zAspectData and the id maps are passed on unchanged.
        return new AsyncResult(calculateByFact(y, flatX != null ? new HashMap<>(flatX) : new HashMap<>(), flatY != null ? new HashMap<>(flatY) : new HashMap<>(), zAspectData,dimensionsDefault,flatXId, flatYId));
    }

    @Override
    @Async("calculation")
    public Future<Set<String>> calculateByFactListAsync(AxisMemberHierarchy y,
                                                        Map<String, List<AspectData>> flatX,
                                                        Map<String, List<AspectData>> flatY,
                                                        List<AspectData> zAspectData,
                                                        Map<String, String> dimensionsDefault,
                                                        Map<String, List<String>> flatXId,
                                                        Map<String, List<String>> flatYId) {
        // Same wrapping as calculateByFactAsync, here around the list variant without a parent
        // path.
        return new AsyncResult(calculateByFactList(y, flatX != null ? new HashMap<>(flatX) : new HashMap<>(), flatY != null ? new HashMap<>(flatY) : new HashMap<>(), zAspectData, dimensionsDefault, flatXId, flatYId));
    }

    @Override
    public void clearConceptCache() {
        // After this, each concept's next lookup queries the database again. Without it, hashes
        // loaded earlier keep deciding matches even after the stored contexts change.
        cachedConcepts.clear();
    }

    @Override
    public void clearTimer() {
        timer = 0L;
    }

    @Override
    public long getTimer() {
        return timer;
    }

    @Override
    public synchronized void clearCounter() {
        counter = 0L;
    }

    @Override
    public synchronized long getCounter() {
        return counter;
    }

    /**
     * The y lookups here use a path of ids. A node that is not an ASPECT gets the key parentId#id,
     * while an ASPECT node restarts the path with its own id. With parent "A", a non-aspect node
     * "B" gets "A#B" and its non-aspect child "C" gets "A#B#C". If "B" is an ASPECT, it gets "B"
     * and its child gets "B#C".
     */
    @Override
    public Set<String> calculateByFactList(AxisMemberHierarchy yItem,
                                           Map<String, List<AspectData>> flatX,
                                           Map<String, List<AspectData>> flatY,
                                           List<AspectData> zAspectDataList,
                                           Map<String, String> dimensionsDefault,
                                           Map<String, List<String>> flatXId,
                                           Map<String, List<String>> flatYId, String parentId) {

        Set<String> axisesHasValue = new HashSet<>();

        // Set only inside the x loop, so it stays null when flatX is empty. The children are then
        // called with a null parent and use their own ids as keys.
        String currentLevelKey = null;

        for (String xKey : flatX.keySet()) {

            List<AspectData> typedXAspectData = flatX.get(xKey);

            if(yItem.getNodeType() == NodeType.ASPECT) {
                currentLevelKey = yItem.getId();
            } else {
                currentLevelKey = StringUtils.isNotBlank(parentId) ? parentId + "#" + yItem.getId() : yItem.getId();
            }

            // This lookup does not depend on xKey. When no y entry exists, the cell is judged on
            // the x and z data alone.
            List<AspectData> typedYAspectData = flatY.get(currentLevelKey);

            // Starting from an empty stream lets each of the three concatenations below be skipped
            // on its own. The merged order is x, then y, then z.
            Stream<AspectData> all = new ArrayList<AspectData>().stream();

            if (typedXAspectData != null) {

                List<AspectData> xAspectData = typedXAspectData;

                if (xAspectData != null) {
                    all = Stream.concat(
                            all,
                            xAspectData.stream()
                    );
                }
            }

            if (typedYAspectData != null) {

                List<AspectData> yAspectData = typedYAspectData;

                if (yAspectData != null) {
                    all = Stream.concat(
                            all,
                            yAspectData.stream()
                    );
                }
            }

            // zAspectDataList must not be null, because isEmpty is called on it. An empty list
            // adds nothing.
            if (!zAspectDataList.isEmpty()) {
                all = Stream.concat(
                        all,
                        zAspectDataList.stream()
                );
            }

            // The helper splits the merged aspects into a concept and a list of dimensions. A cell
            // with no concept, or with an abstract one, adds no ids.
            ConceptDimensionsAspectData conceptAndDimensionsByStream = AspectCellData.getConceptAndDimensionsByStream(all);

            AspectData concept = conceptAndDimensionsByStream.getConcept();

            if (concept != null && !concept.isAbstractNode()) {
                Map <String, List<String>> byElementName = cachedConcepts.get(concept.getAspectValue());

                // On a cache miss, the hashes are loaded from the database and cached by
                // calculateCacheContextForConcept.
                if (byElementName == null) {
                    byElementName = calculateCacheContextForConcept(concept);
                }

                List<AspectData> dimensions = conceptAndDimensionsByStream.getDimensionList();
                // Dimensions are filtered against dimensionsDefault before hashing. In the mapping
                // that follows, typed members keep their domain as well as their value, while the
                // others carry only the dimension and its value.
                List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
                List<XbrlContextDimension> xbrlContextDimensions = dimensionsWithoutDefaults.stream().map(d -> d.getDimensionType() == DimensionType.TYPED_MEMBER ? new XbrlContextDimension(d.getAspect(), d.getDomain(), d.getAspectValue()) : new XbrlContextDimension(d.getAspect(), d.getAspectValue())).collect(Collectors.toList());
                String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
                List<String> matchingHashes = byElementName.get(dimensionsHash);

                // A cell counts only when at least one stored context of the concept has exactly
                // this dimension hash.
                if (CollectionUtils.isEmpty(matchingHashes)) {
                    continue;
                }

                // Both keys must be present in their id maps, because HashSet.addAll throws
                // NullPointerException on a missing (null) list.
                axisesHasValue.addAll(flatXId.get(xKey));
                axisesHasValue.addAll(flatYId.get(currentLevelKey));
            }
        }

        // Runs once after the x loop, passing this node's key as the children's parent. The ids
        // found by all descendants are joined into one set.
        for (AxisMemberHierarchy axisMemberHierarchy : yItem.getAxisMemberHierarchyList()) {
            axisesHasValue.addAll(calculateByFactList(axisMemberHierarchy, flatX, flatY, zAspectDataList, dimensionsDefault, flatXId, flatYId, currentLevelKey));
        }


        return axisesHasValue;
    }

    /**
     * Works on TypedAspectData and looks up y data and ids by the node's plain id, with no path.
     */
    @Override
    public Set<String> calculateByFact(AxisMemberHierarchy y,
                                         Map<String, TypedAspectData> flatX,
                                         Map<String, TypedAspectData> flatY,
                                         List<AspectData> zAspectData,
                                         Map<String, String> dimensionsDefault,
                                         Map<String, List<String>> flatXId,
                                         Map<String, List<String>> flatYId
    ) {

        Set<String> axisesHasValue = new HashSet<>();

        for (String xKey : flatX.keySet()) {

            TypedAspectData typedXAspectData = flatX.get(xKey);

            TypedAspectData typedYAspectData = flatY.get(y.getId());

            // Skips the cell when the x entry and the y node are both RULE, y data exists, and
            // neither the x nor the y data is a parent aspect. Any other mix, including a missing
            // y entry, is checked as usual.
            if (typedXAspectData != null
                    && typedXAspectData.getNodeType() == NodeType.RULE
                    && y.getNodeType() == NodeType.RULE
                    && !typedXAspectData.isParentAspect() && typedYAspectData != null && !typedYAspectData.isParentAspect()) {
                continue;
            }

            Stream<AspectData> all = new ArrayList<AspectData>().stream();

            if (typedXAspectData != null) {

                // getAspectData may return null, in which case only the y and z data make up the
                // cell.
                List<AspectData> xAspectData = typedXAspectData.getAspectData();

                if (xAspectData != null) {
                    all = Stream.concat(
                            all,
                            xAspectData.stream()
                    );
                }
            }

            if (typedYAspectData != null) {

                List<AspectData> yAspectData = typedYAspectData.getAspectData();

                if (yAspectData != null) {
                    all = Stream.concat(
                            all,
                            yAspectData.stream()
                    );
                }
            }

            // zAspectData must not be null here either.
            if (!zAspectData.isEmpty()) {
                all = Stream.concat(
                        all,
                        zAspectData.stream()
                );
            }

            ConceptDimensionsAspectData conceptAndDimensionsByStream = AspectCellData.getConceptAndDimensionsByStream(all);

            AspectData concept = conceptAndDimensionsByStream.getConcept();

            if (concept != null && !concept.isAbstractNode()) {
               Map <String, List<String>> byElementName = cachedConcepts.get(concept.getAspectValue());

                if (byElementName == null) {
                    byElementName = calculateCacheContextForConcept(concept);
                }

                List<AspectData> dimensions = conceptAndDimensionsByStream.getDimensionList();
                List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
                List<XbrlContextDimension> xbrlContextDimensions = dimensionsWithoutDefaults.stream().map(d -> d.getDimensionType() == DimensionType.TYPED_MEMBER ? new XbrlContextDimension(d.getAspect(), d.getDomain(), d.getAspectValue()) : new XbrlContextDimension(d.getAspect(), d.getAspectValue())).collect(Collectors.toList());
                String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
                List<String> matchingHashes = byElementName.get(dimensionsHash);

                if (CollectionUtils.isEmpty(matchingHashes)) {
                    continue;
                }

                axisesHasValue.addAll(flatXId.get(xKey));
                // The ids are looked up by the plain y id, the same key used for the y data above.
                axisesHasValue.addAll(flatYId.get(y.getId()));
            }
        }

        // The recursion passes no path, so nested nodes that share an id read the same y data and
        // ids.
        for (AxisMemberHierarchy axisMemberHierarchy : y.getAxisMemberHierarchyList()) {
            axisesHasValue.addAll(calculateByFact(axisMemberHierarchy, flatX, flatY, zAspectData, dimensionsDefault, flatXId, flatYId));
        }


        return axisesHasValue;
    }


    /**
     * Same steps as the path variant, but y data and ids are always keyed by y.getId().
     */
    @Override
    public Set<String> calculateByFactList(AxisMemberHierarchy y,
                                         Map<String, List<AspectData>> flatX,
                                         Map<String, List<AspectData>> flatY,
                                         List<AspectData> zAspectData,
                                         Map<String, String> dimensionsDefault,
                                         Map<String, List<String>> flatXId,
                                         Map<String, List<String>> flatYId
    ) {

        Set<String> axisesHasValue = new HashSet<>();

        for (String xKey : flatX.keySet()) {

           List<AspectData> typedXAspectData = flatX.get(xKey);

            List<AspectData> typedYAspectData = flatY.get(y.getId());

            Stream<AspectData> all = new ArrayList<AspectData>().stream();

            if (typedXAspectData != null) {

                List<AspectData> xAspectData = typedXAspectData;

                if (xAspectData != null) {
                    all = Stream.concat(
                            all,
                            xAspectData.stream()
                    );
                }
            }

            if (typedYAspectData != null) {

                List<AspectData> yAspectData = typedYAspectData;

                if (yAspectData != null) {
                    all = Stream.concat(
                            all,
                            yAspectData.stream()
                    );
                }
            }

            if (!zAspectData.isEmpty()) {
                all = Stream.concat(
                        all,
                        zAspectData.stream()
                );
            }

            ConceptDimensionsAspectData conceptAndDimensionsByStream = AspectCellData.getConceptAndDimensionsByStream(all);

            AspectData concept = conceptAndDimensionsByStream.getConcept();

            if (concept != null && !concept.isAbstractNode()) {
                Map <String, List<String>> byElementName = cachedConcepts.get(concept.getAspectValue());

                if (byElementName == null) {
                    byElementName = calculateCacheContextForConcept(concept);
                }

                List<AspectData> dimensions = conceptAndDimensionsByStream.getDimensionList();
                List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);
                List<XbrlContextDimension> xbrlContextDimensions = dimensionsWithoutDefaults.stream().map(d -> d.getDimensionType() == DimensionType.TYPED_MEMBER ? new XbrlContextDimension(d.getAspect(), d.getDomain(), d.getAspectValue()) : new XbrlContextDimension(d.getAspect(), d.getAspectValue())).collect(Collectors.toList());
                String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
                List<String> matchingHashes = byElementName.get(dimensionsHash);

                if (CollectionUtils.isEmpty(matchingHashes)) {
                    continue;
                }

                axisesHasValue.addAll(flatXId.get(xKey));
                // Throws NullPointerException if flatXId or flatYId has no entry for its key.
                axisesHasValue.addAll(flatYId.get(y.getId()));
            }
        }

        for (AxisMemberHierarchy axisMemberHierarchy : y.getAxisMemberHierarchyList()) {
            axisesHasValue.addAll(calculateByFactList(axisMemberHierarchy, flatX, flatY, zAspectData, dimensionsDefault, flatXId, flatYId));
        }


        return axisesHasValue;
    }

    /**
     * Builds a concept's cache entry. Used only on a miss, and its result is both stored and
     * returned.
     */
    private Map<String, List<String>> calculateCacheContextForConcept(AspectData concept) {

         Map <String, List<String>> byElementName = new HashMap<>();

        // Joins XbrlValue to XbrlContext on the context id and returns one dimensions hash per
        // stored value whose elementLabel equals the concept's aspect value. A context shared by
        // several values therefore repeats its hash.
        List<String> byElementNameList = jdbcTemplate.query("select c.dimensionsHash from XbrlValue v, XbrlContext c where v.xbrlContextId = c.contextId and v.elementLabel = :elementLabel",
                new SingletonMap("elementLabel", concept.getAspectValue()),
                (rs, rowNum) -> rs.getString("dimensionsHash")
        );

        // Adds under the same monitor that the synchronized getCounter and clearCounter use.
        synchronized (this) { counter += byElementNameList.size(); }

        // Groups the hashes as identical copies: rows h1, h2, h1 give {h1=[h1,h1], h2=[h2]}. Only
        // the presence of a key is checked later.
        for (String dimensionsHash : byElementNameList) {
            List<String> equalHashes = byElementName.computeIfAbsent(dimensionsHash, k -> new ArrayList<>());
            equalHashes.add(dimensionsHash);
        }

        // Cached even when empty, so a concept with no stored values is queried once. After that
        // every lookup for it misses and its cells are skipped.
        cachedConcepts.put(concept.getAspectValue(), byElementName);
        return byElementName;
    }

}
