/*
 * Declares the calculation that finds which table axis ids have stored facts. Each variant takes a
 * y hierarchy node, flattened x and y aspect data, z aspect data, default dimensions and maps from
 * keys to ids, and returns the set of matching ids. There are synchronous and asynchronous forms,
 * plus controls for the concept cache, a timer and a counter.
 */
package ru.ixravik.xbrl.core.service.tablelinkbase;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.springframework.scheduling.annotation.Async;

import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.TypedAspectData;

public interface AxisServiceCalculation {

            Set<String> calculateByFact(AxisMemberHierarchy y,
                                    Map<String, TypedAspectData> flatX,
                                    Map<String, TypedAspectData> flatY,
                                    List<AspectData> zAspectData,
                                    Map<String, String> dimensionsDefault,
                                    Map<String, List<String>> flatXId,
                                    Map<String, List<String>> flatYId);

    /**
     * Runs on the Spring executor bean named "calculation". The caller gets a Future, and reading
     * it returns the set or rethrows any exception raised during the calculation.
     */
    @Async("calculation")
    Future<Set<String>> calculateByFactAsync(AxisMemberHierarchy y,
                                             Map<String, TypedAspectData> flatX,
                                             Map<String, TypedAspectData> flatY,
                                             List<AspectData> zAspectData,
                                             Map<String, String> dimensionsDefault,
                                             Map<String, List<String>> flatXId,
                                             Map<String, List<String>> flatYId);

    /**
     * Takes plain aspect lists instead of TypedAspectData and looks up y entries by the node's own
     * id at every depth.
     */
    Set<String> calculateByFactList(AxisMemberHierarchy y,
                                    Map<String, List<AspectData>> flatX,
                                    Map<String, List<AspectData>> flatY,
                                    List<AspectData> zAspectData,
                                    Map<String, String> dimensionsDefault,
                                    Map<String, List<String>> flatXId,
                                    Map<String, List<String>> flatYId);

    @Async("calculation")
    Future<Set<String>> calculateByFactListAsync(AxisMemberHierarchy y,
                                    Map<String, List<AspectData>> flatX,
                                    Map<String, List<AspectData>> flatY,
                                    List<AspectData> zAspectData,
                                    Map<String, String> dimensionsDefault,
                                    Map<String, List<String>> flatXId,
                                    Map<String, List<String>> flatYId);

    /**
     * Stored hashes stay cached per concept until this is called.
     */
    void clearConceptCache();

    void clearTimer();

    long getTimer();

    void clearCounter();

    long getCounter();

    /**
     * A parentId builds "#"-joined path keys for the y lookups. With a blank or null parentId, the
     * top node uses its own id.
     */
    Set<String> calculateByFactList(AxisMemberHierarchy yItem, Map<String, List<AspectData>> flatX, Map<String, List<AspectData>> flatY, List<AspectData> zAspectData, Map<String, String> dimensionsDefault, Map<String, List<String>> flatXId, Map<String, List<String>> flatYId, String parentId);
}
