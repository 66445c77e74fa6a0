/*
 * Holds, for the currently loaded report, a map from each concept to its enumeration items. It
 * answers member lookups by label and returns the set of member prefixes. The map arrives in
 * XbrlReport as gzipped JSON produced by compressEnumerations and read by decompressEnumerations.
 * A label-to-members index is built lazily on the first label query and reset whenever
 * loadFromReport runs. loadFromReport must run before any label query, because rebuilding the
 * index reads the enumerations map.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.utils.GzipUtils;

@Service
public class EnumerationsService {

    private static final Logger log = LoggerFactory.getLogger(EnumerationsService.class);

    private Map<String, List<EnumerateItem>> enumerations;

    /**
     * Maps each label to all members carrying that label across every concept. An empty map means
     * the index has not been built yet.
     */
    private Map<String, Set<String>> enumerationsByLabelMap;

    public void loadFromReport(XbrlReport xbrlReport) {
        enumerations = decompressEnumerations(xbrlReport.getEnumerationsJsonGzipped());
        enumerationsByLabelMap = new HashMap<>();
        log.info("Enumerations reloaded, size = " + enumerations.size());
    }

    public Map<String, List<EnumerateItem>> getEnumerations() {
        return enumerations;
    }

    /**
     * Merges every structure's map with putIfAbsent, so the first structure that lists a concept
     * wins. If two structures list concept c with items [x] and then [y], c keeps [x]. Returns
     * null when serialisation or compression fails.
     */
    public static byte[] compressEnumerations(List<TableLinkBaseStructure> tableLinkBaseStructures){
        Map<String, List<EnumerateItem>> enums = new HashMap<>();
        List<Map<String, List<EnumerateItem>>> rolesEnums = tableLinkBaseStructures.stream()
                .map(tableLinkBaseStructure -> tableLinkBaseStructure.getEnumerations())
                .collect(Collectors.toList());
        rolesEnums.forEach(stringListMap -> stringListMap.keySet()
                        .forEach(key -> enums.putIfAbsent(key,stringListMap.get(key))));

        byte[] gzipped;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(enums);
            gzipped = GzipUtils.compressString(json);
        } catch (JsonProcessingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
        return gzipped;
    }

    public static Map<String, List<EnumerateItem>> decompressEnumerations(byte[] gzipped){
        if (gzipped==null) {
            return new HashMap<>();
        }
        String json = null;
        try {
            json = GzipUtils.decompressString(gzipped);
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, List<EnumerateItem>> enumerations =
                    objectMapper.readValue(json, new TypeReference<HashMap<String, List<EnumerateItem>>>() {});

            return enumerations;
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return new HashMap<>();
        }

    }

    /**
     * A blank label returns an empty set without building the index. Labels are matched by exact,
     * case-sensitive equality, so the result is the member set of that one label or empty.
     */
    public Set<String> getMembersByLabelContains(String label) {
        if (StringUtils.isBlank(label)) {
            return Collections.emptySet();
        }
        HashSet<String> result = new HashSet<>();
        rebuildEnumerationsByLabel();
        enumerationsByLabelMap.keySet().forEach(item -> {
            if (StringUtils.equals(item, label)) {
                result.addAll(enumerationsByLabelMap.get(item));
            }
        });
        return result;
    }

    /**
     * Skips concepts with no items and groups each concept's items by label, merging member sets
     * across concepts. Items ("Yes", p:Y1) under one concept and ("Yes", p:Y2) under another give
     * "Yes" -> {p:Y1, p:Y2}. If no items exist, the index stays empty and is rebuilt on every
     * query. A null label makes groupingBy throw.
     */
    private void rebuildEnumerationsByLabel() {
        if (!CollectionUtils.isEmpty(enumerationsByLabelMap)) {
            return;
        }
        enumerations.forEach((concept, itemList) -> {
            if (CollectionUtils.isEmpty(itemList)) {
                return;
            }
            Map<String, Set<String>> map = itemList.stream()
                .collect(Collectors.groupingBy(EnumerateItem::getLabel,
                    Collectors.mapping(EnumerateItem::getMember, Collectors.toSet())));
            map.forEach((label, memberSet) -> {
                Set<String> set = enumerationsByLabelMap.computeIfAbsent(label, s -> new HashSet<>());
                set.addAll(memberSet);
            });

        });
    }

    /**
     * Takes the text before the first colon of each member, so "p:Y1" gives "p". A member without
     * a colon yields itself, and a blank member adds "". StringUtils.split drops empty tokens, so
     * ":Y1" gives "Y1".
     */
    public Set<String> getMemberPrefixSet() {

        Set<String> prefixSet = new HashSet<>();
        if (CollectionUtils.isEmpty(enumerations)) {
            return prefixSet;
        }
        return enumerations.values().stream()
            .flatMap(itemList -> itemList.stream().map(enumerateItem -> {
                String member = enumerateItem.getMember();
                if (StringUtils.isBlank(member)) {
                    return "";
                }
                return  StringUtils.split(member, ":")[0];
            })).collect(Collectors.toSet());
    }
}
