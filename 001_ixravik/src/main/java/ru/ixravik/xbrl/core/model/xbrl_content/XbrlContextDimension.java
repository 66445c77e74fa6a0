/*
 * Models one dimension of an XBRL context, either explicit (dimension and member) or typed
 * (dimension, domain and domain value), plus static helpers that turn lists of them into text,
 * hashes, AspectData and scenario XML. dimensionsToString and dimensionsOpenString keep one entry
 * per dimension name, render each entry as "dimension -> member" or "dimension -> domain ->
 * value", then sort and join the results with "; ". The MD5 helpers hash those strings, so the
 * same set of dimensions gives the same hash whatever its order. The open variants put
 * CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE in place of values. Other helpers drop or keep aspects by
 * comparing them with per-dimension defaults.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 * Измерение в контексте хранится в следующих форматах:
 * 1. (явно) измерение -> вариант
 * 2. (типизировано) измерение -> домен -> значение
 * Примеры:
 * 1. (явно) ax44x44:Ax -> PS1_Mb
 * 2. (типизировано) ax44x44:Ax -> cbr-dim:Test -> 434232x434
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class XbrlContextDimension implements Serializable {

    private final static Logger log = LoggerFactory.getLogger(XbrlContextDimension.class);

    /**
     * Keeps one entry per dimension name: later entries overwrite earlier ones in the HashMap, so
     * the last occurrence wins, and a null entry is stored under the null key. The output follows
     * HashMap iteration order, not input order, so callers that need stable text sort afterwards,
     * as dimensionsToString does.
     */
    public static List<XbrlContextDimension> removeDuplicates(List<XbrlContextDimension> xbrlContextDimensions) {
        Map<String, XbrlContextDimension> map = new HashMap<>();
        xbrlContextDimensions.stream().forEach(d -> map.put(d != null ? d.getDimension() : null, d));
        return map.keySet().stream().map(k -> map.get(k)).collect(Collectors.toList());
    }

    /**
     * Same last-wins dedupe as removeDuplicates, but forEach consumes the given stream at once,
     * and a new stream over the map's entries is returned.
     */
    public static Stream<XbrlContextDimension> removeDuplicatesAsStream(Stream<XbrlContextDimension> xbrlContextDimensions) {
        Map<String, XbrlContextDimension> map = new HashMap<>();
        xbrlContextDimensions.forEach(d -> map.put(d != null ? d.getDimension() : null, d));
        return map.keySet().stream().map(map::get);
    }

    /**
     * Explicit form: domain and domainValue stay null.
     */
    public XbrlContextDimension(String dimension, String member) {
        this.dimension = dimension;
        this.member = member;
        setDimensionType(DimensionType.EXPLICIT_MEMBER);
    }

    /**
     * Typed form: member stays null and the value is carried by domainValue.
     */
    public XbrlContextDimension(String dimension, String domain, String domainValue) {
        this.dimension = dimension;
        this.domain = domain;
        this.domainValue = domainValue;
        setDimensionType(DimensionType.TYPED_MEMBER);
    }


    /**
     * Возвращает измерения в виде строки, где каждое измерение разделено ;.
     *
     * @param xbrlContextDimensions = измерения
     * @return Значение как строка
     */
    public static String dimensionsToString(List<XbrlContextDimension> xbrlContextDimensions) {
        // Explicit entries get both parts trimmed. For typed entries a null domain or value
        // becomes an empty string, and the value is not trimmed. Example: typed ax:A,
        // cbr-dim:Test, 42 gives "ax:A -> cbr-dim:Test -> 42".
        Function<XbrlContextDimension, String> dimensionToString = d -> {
            if (d == null) {
                return null;
            } else if (d.getDimensionType() == DimensionType.EXPLICIT_MEMBER) {
                return d.getDimension().trim() + " -> " + d.getMember().trim();
            } else if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                String domain = d.getDomain() != null ? d.getDomain().trim() : "";
                String domainValue = d.domainValue != null ? d.getDomainValue() : "";
                return d.getDimension().trim() + " -> " + domain + " -> " + domainValue;
            } else {
                // Reached for any other dimensionType, including null.
                throw new IllegalArgumentException("Unsupported dimensionType: " + d.getDimensionType());
            }
        };
        // Sorting after dedupe makes the text independent of input order: [B -> m2, A -> m1] and
        // [A -> m1, B -> m2] both give "A -> m1; B -> m2". Null entries are dropped.
        return removeDuplicates(xbrlContextDimensions)
                .stream()
                .map(dimensionToString)
                .filter(s -> s != null)
                .sorted()
                .collect(Collectors.joining("; "));
    }

    /**
     * Разбирает строку измерений, где каждое измерение разделено ;.
     *
     * @param dimensionsString = измерение в виде строки
     * @return Измерения как список объектов
     */
    public static List<XbrlContextDimension> dimensionsFromString(String dimensionsString) {
        // Reverses dimensionsToString. The text is split on ';' and each piece on '->', and each
        // part is trimmed, which also removes the space after each "; " separator.
        String[] dimPairs = dimensionsString.split(";");
        List<XbrlContextDimension> dimensions =
                Arrays.asList(dimPairs).stream().map(p -> {
                    // Two parts make an explicit entry and three make a typed one. Any other count
                    // yields an entry whose fields are all null.
                    String[] parts = p.split("->");
                    XbrlContextDimension dimAspect = new XbrlContextDimension();
                    if (parts.length == 2) {
                        String dimint = StringUtils.trim(parts[0]);
                        String memint = StringUtils.trim(parts[1]);
                        dimAspect.setDimension(dimint);
                        dimAspect.setMember(memint);
                        dimAspect.setDimensionType(DimensionType.EXPLICIT_MEMBER);

                    } else if (parts.length == 3) {
                        String dimint = StringUtils.trim(parts[0]);
                        String domain = StringUtils.trim(parts[1]);
                        String memint = StringUtils.trim(parts[2]);
                        dimAspect.setDimension(dimint);
                        dimAspect.setDomain(domain);
                        dimAspect.setDimensionType(DimensionType.TYPED_MEMBER);
                        dimAspect.setDomainValue(memint);
                    }
                    return dimAspect;
                }).collect(Collectors.toList());
        return dimensions;
    }

    /**
     * Возвращает измерения в виде строки, где каждое измерение разделено ;.
     *
     * @param dimensions                 = измерение
     * @param dimensionsDefault          Значения измерений по умолчанию
     * @param explicitAspectNodeSet      Измерения с явным значением
     * @return Измерения как строка
     */
    public static String buildOpenHashString(
                                            Stream<AspectData> dimensions,
                                            Map<String, String> dimensionsDefault,
                                            Set<String> explicitAspectNodeSet) {

        // Unlike dimensionsToString, this drops concrete values. Typed entries always get the
        // open-axis constant as their value. Explicit entries get it only when their dimension is
        // in explicitAspectNodeSet, and a null set counts as empty.
        Function<XbrlContextDimension, String> dimensionToString = d -> {
            if (d == null) {
                return null;
            } else if (d.getDimensionType() == DimensionType.EXPLICIT_MEMBER) {
                if (explicitAspectNodeSet != null && explicitAspectNodeSet.contains(d.getDimension())) {
                    return d.getDimension().trim() + " -> " + CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
                }
                return d.getDimension().trim() + " -> " + d.getMember().trim();
            } else if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                String domain = d.getDomain() != null ? d.getDomain().trim() : "";
                return d.getDimension().trim() + " -> " + domain + " -> " + CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
            } else {
                throw new IllegalArgumentException("Unsupported dimensionType: " + d.getDimensionType());
            }
        };

        // First drops aspects whose value equals the default for their dimension: with defaults
        // {ax:A -> ax:Total}, ax:A = ax:Total is removed and ax:A = ax:X is kept. Survivors become
        // typed or explicit entries by their dimensionType. toMap then keeps the last entry per
        // dimension before the entries are rendered, sorted and joined.
        return dimensions
                .filter(d -> dimensionsDefault.containsKey(d.getAspect()) == false ||
                             dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue()) == false  )
                .map(d -> {
                    if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                        return new XbrlContextDimension(d.getAspect(), d.getDomain(),
                                d.getAspectValue());
                    } else {
                        return new XbrlContextDimension(d.getAspect(), d.getAspectValue());
                    }
                })
                .collect(Collectors.toMap(XbrlContextDimension::getDimension, Function.identity(), (a, b) -> b))
                .values()
                .stream()
                .map(dimensionToString)
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.joining("; "));
    }

    /**
     * Written in place of real values by the open renderers, so every value on an open axis
     * renders, and therefore hashes, the same.
     */
    public static final String CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE = "ru.ixravik.xbrl.openAxis.domainValue";

    /**
     * Member becomes the aspect value for explicit entries, and domain plus domainValue for typed
     * ones. Any other type gets only the type and the dimension name.
     */
    public AspectData toAspectData() {
        AspectData aspectData = new AspectData();
        aspectData.setType(AspectType.DIMENSION);
        aspectData.setDimensionType(getDimensionType());
        aspectData.setAspect(getDimension());
        if (getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)) {
            aspectData.setAspectValue(getMember());
        } else if (getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
            aspectData.setDomain(getDomain());
            aspectData.setAspectValue(getDomainValue());
        }
        return aspectData;
    }

    /**
     * Возвращает хеш измерения (MD5).
     *
     * @param xbrlContextDimensions = измерение
     * @return MD5 хеш строки
     */
    public static String dimensionToHash(List<XbrlContextDimension> xbrlContextDimensions) {

        // Because the hashed string is deduplicated and sorted, reordering the list does not
        // change the hash.
        return DigestUtils.md5Hex(dimensionsToString(xbrlContextDimensions));
    }

    /**
     * Возвращает имена только измерений в виде строки, где каждое имя измерения разделено ;.
     *
     * @param xbrlContextDimensions = измерение
     * @return Строка
     */
    public static String dimintsToString(List<XbrlContextDimension> xbrlContextDimensions) {
        // Dimension names only, sorted and joined by ';' without a space. There is no dedupe, so a
        // repeated dimension appears twice.
        return xbrlContextDimensions
                .stream()
                .map(d -> d.getDimension())
                .sorted()
                .collect(Collectors.joining(";"));
    }

    /**
     * Исключает измерения, значения которых совпадают со значениями по умолчанию
     * @param dimensions - список измерений
     * @param dimensionsDefault - значения измерений по умолчанию
     */
    public static List<AspectData> removeDefaultDimensionsFromStream
    (                                            Stream<AspectData> dimensions,
                                                 Map<String, String> dimensionsDefault) {
        // Keeps an aspect unless a default exists for its name and equals its value, so aspects
        // without a default always pass. AspectData type is not checked.
        return dimensions
                .filter(d -> dimensionsDefault.containsKey(d.getAspect()) == false ||
                        dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue()) == false  )
                .collect(Collectors.toList());
    }

    /**
     * Исключает измерения, значения которых совпадают со значениями по умолчанию
     * @param dimensions - список измерений
     * @param dimensionsDefault - значения измерений по умолчанию
     */
    public static List<AspectData> removeDefaultDimensions
    (                                            List<AspectData> dimensions,
                                                 Map<String, String> dimensionsDefault) {
        // Delegates to the stream filter and collects the result.
        return
                removeDefaultDimensionsByStream(dimensions.stream(), dimensionsDefault).collect(Collectors.toList());
    }

    /**
     * Исключает измерения, значения которых совпадают со значениями по умолчанию
     * @param dimensions - список измерений
     * @param dimensionsDefault - значения измерений по умолчанию
     */
    public static Stream<AspectData> removeDefaultDimensionsByStream(Stream<AspectData> dimensions,
                                                 Map<String, String> dimensionsDefault) {
        // Lazy: nothing is filtered until the caller runs a terminal operation on the returned
        // stream.
        return
                dimensions
                     .filter(d -> dimensionsDefault.containsKey(d.getAspect()) == false ||
                                dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue()) == false  );
    }
    /**
     * Оставляет аспекты, не являющиеся измерениями, и измерения со значениями по умолчанию
     * @param dimensions - список аспектов
     * @param dimensionsDefault - значения измерений по умолчанию
     */
    public static List<AspectData> removeNonDefaultDimensions
    (                                            List<AspectData> dimensions,
                                                 Map<String, String> dimensionsDefault) {
        // Inverse of removeDefaultDimensions for dimension aspects. Non-dimension aspects always
        // pass, and a dimension passes only when its default equals its value. With {ax:A ->
        // ax:Total}, ax:A = ax:Total is kept, while ax:A = ax:X and any dimension without a
        // default are dropped.
        return dimensions.stream()
                .filter(d -> (d.getType().equals(AspectType.DIMENSION) == false ||
                        (dimensionsDefault.containsKey(d.getAspect()) &&
                                dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue()) == true)
                )).collect(Collectors.toList());
    }

    /**
     * One-to-one conversion, with no dedupe and no default filtering.
     */
    public static List<XbrlContextDimension> buildFromAspectDataList
                    (List<AspectData> dimensions) {
        return buildFromAspectDataListAsStream(dimensions)
                .collect(Collectors.toList());
    }

    public static Stream<XbrlContextDimension> buildFromAspectDataListAsStream
            (List<AspectData> dimensions) {
        // TYPED_MEMBER aspects use the typed constructor. Every other type, null included, becomes
        // an explicit entry with aspectValue as its member.
        return dimensions.stream()
                .map(d -> {
                    if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                        return new XbrlContextDimension(d.getAspect(), d.getDomain(),
                                d.getAspectValue());
                    } else {
                        return new XbrlContextDimension(d.getAspect(), d.getAspectValue());
                    }
                });
    }

    /**
     * Очищает домен и значение у типизированных измерений, явные измерения возвращаются без изменений
     * @param xbrlContextDimensions измерения
     * @return измерения без доменов и значений у типизированных
     */
    public static List<XbrlContextDimension> clearDomainsFromDimensions(List<XbrlContextDimension> xbrlContextDimensions) {
        return
                xbrlContextDimensions.stream().map(d -> {
                    // Explicit entries are returned as the same instances.
                    if (d.getDimensionType().equals(
                            DimensionType.EXPLICIT_MEMBER)) {
                        return d;
                    } else {
                        // Typed entries are deep-copied through serialization before being
                        // cleared, so the caller's objects keep their domain and value.
                        XbrlContextDimension clone = SerializationUtils.clone(d);
                        clone.setDomain(null);
                        clone.setDomainValue(null);
                        return clone;
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Возвращает измерения в виде строки, где каждое измерение разделено ;.
     *
     * @param xbrlContextDimensions     Измерения
     * @param explicitAspectNodeSet     Измерения с явным значением
     * @return Строка
     */
    public static String dimensionsOpenString(Stream<XbrlContextDimension> xbrlContextDimensions,
                                              Set<String> explicitAspectNodeSet) {

        // Same rendering as in buildOpenHashString.
        Function<XbrlContextDimension, String> dimensionToString = d -> {
            if (d == null) {
                return null;
            } else if (d.getDimensionType() == DimensionType.EXPLICIT_MEMBER) {
                if (explicitAspectNodeSet != null && explicitAspectNodeSet.contains(d.getDimension())) {
                    return d.getDimension().trim() + " -> " + CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
                }
                return d.getDimension().trim() + " -> " + d.getMember().trim();
            } else if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                String domain = d.getDomain() != null ? d.getDomain().trim() : "";
                return d.getDimension().trim() + " -> " + domain + " -> " + CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
            } else {
                throw new IllegalArgumentException("Unsupported dimensionType: " + d.getDimensionType());
            }
        };

        // Dedupes by dimension (last wins), then sorts and joins as dimensionsToString does. The
        // passed stream is consumed here.
        return removeDuplicatesAsStream(xbrlContextDimensions)
                .map(dimensionToString)
                .filter(s -> s != null)
                .sorted()
                .collect(Collectors.joining("; "));
    }

    /**
     * Возвращает хеш измерения (MD5). Используется для построения открытой оси
     *
     * @param xbrlContextDimensions = измерение
     * @param explicitAspectNodeSet     Измерения с явным значением
     * @return MD5 хеш строки измерений
     */
    public static String dimensionsOpenToHash(List<XbrlContextDimension> xbrlContextDimensions,
                                       Set<String> explicitAspectNodeSet) {
        return dimensionsOpenToHashByStream(xbrlContextDimensions.stream(), explicitAspectNodeSet);
    }


    /**
     * Возвращает хеш измерений (MD5). Используется для построения открытой оси
     *
     * @param xbrlContextDimensions = измерение
     * @param explicitAspectNodeSet     Измерения с явным значением
     * @return MD5 хеш строки измерений
     */
    public static String dimensionsOpenToHashByStream
    (Stream<XbrlContextDimension> xbrlContextDimensions, Set<String> explicitAspectNodeSet) {
        // Typed entries with the same dimension and domain hash alike whatever their values. So do
        // explicit entries whose dimension is in explicitAspectNodeSet, whatever their member.
        return DigestUtils.md5Hex(dimensionsOpenString(xbrlContextDimensions, explicitAspectNodeSet));
    }

    /**
     * Проверяет, соответствуют ли измерение контекста AspectData
     * @param aspectData аспект для сравнения
     * @return true, если измерение и значение совпадают
     */
    public boolean equalsWithAspectData(AspectData aspectData) {
        // Compares name and value only. For typed entries the domain is ignored, so ax:A with
        // domain d1 and value 5 matches the aspect ax:A = 5.
        if (this.getDimensionType() == DimensionType.TYPED_MEMBER) {
            return this.getDimension().equals(aspectData.getAspect()) &&
                    this.getDomainValue().equals(aspectData.getAspectValue());
        } else {
            return this.getDimension().equals(aspectData.getAspect()) &&
                    this.getMember().equals(aspectData.getAspectValue());
        }
    }

    public static String buildScenario(List<XbrlContextDimension> xbrlContextDimensions) {

        // Builds one xbrldi element per entry. Dimension, member and value are XML-escaped, while
        // the domain is used as the element name unchanged.
        Function<XbrlContextDimension, String> buildScenarioFunction = dim -> {
            if (dim.getDimensionType() == DimensionType.EXPLICIT_MEMBER) {
                String template = "<xbrldi:explicitMember dimension=\"%s\">%s</xbrldi:explicitMember>";
                return String.format(template, StringEscapeUtils.escapeXml11(dim.getDimension()),
                        StringEscapeUtils.escapeXml11(dim.getMember()));
            } else if (dim.getDimensionType() == DimensionType.TYPED_MEMBER) {
                // %2$s reuses the domain for the closing tag, so ax:A, cbr-dim:Test, 7 gives
                // <xbrldi:typedMember
                // dimension="ax:A"><cbr-dim:Test>7</cbr-dim:Test></xbrldi:typedMember>.
                String template = "<xbrldi:typedMember dimension=\"%s\"><%s>%s</%2$s></xbrldi:typedMember>";
                return String.format(template, StringEscapeUtils.escapeXml11(dim.getDimension()),
                        dim.getDomain(),
                        StringEscapeUtils.escapeXml11(dim.getDomainValue()));
            } else {
                throw new IllegalArgumentException("Unsupported dimensionType");
            }
        };

        // Joined in input order with no separator, dedupe or sorting.
        return xbrlContextDimensions.stream()
                .map(buildScenarioFunction)
                .collect(Collectors.joining());
    }

    /**
     * Key for dedupe, default lookup and the hashes above.
     */
    private String dimension;

    private String member;

    /**
     * Decides which of member or domain/domainValue the conversions read.
     */
    private DimensionType dimensionType;

    private String domain;

    private String domainValue;

    /**
     * Not read by any conversion here, but it is part of the Lombok-generated equals and hashCode.
     */
    private String label;

}
