/*
 * Models one XBRL context dimension, either an explicit member or a typed member with a domain and
 * a value, and provides static helpers over lists and streams of them. A list is turned into
 * canonical text by keeping the last entry per dimension name, formatting each entry and sorting
 * the lines, and that text is MD5-hashed into a key. The "open" variants write
 * CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE instead of the values of typed axes and of listed
 * explicit axes, so sets that differ only in those values give the same string. Other helpers
 * convert to and from AspectData, drop or keep aspects equal to given defaults, parse the
 * canonical text back and emit xbrldi scenario XML.
 */
package ru.ixravik.xbrl.converter.model.xbrl_content;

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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class XbrlContextDimension implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(XbrlContextDimension.class);

    /**
     * Placeholder written instead of the real value for open axes by dimensionsOpenString and
     * buildOpenHashString.
     */
    public static final String CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE="ru.ixravik.xbrl.anketa.openAxis.domainValue";

    /**
     * Keys a HashMap by dimension name, so a later entry replaces an earlier one with the same
     * name, and null elements share the null key. For example, [ax -> m1, ax -> m2, bx -> m3]
     * yields ax -> m2 and bx -> m3, in hash order rather than input order.
     */
    public static List<XbrlContextDimension> removeDuplicates(List<XbrlContextDimension> xbrlContextDimensions){
        Map<String, XbrlContextDimension> map = new HashMap<>();
        xbrlContextDimensions
                .stream()
                .forEach(d -> map.put(d != null ? d.getDimension() : null, d));
        return map.keySet().stream().map(k -> map.get(k)).collect(Collectors.toList());
    }

    /*Удаление дубликатов из потока данных*/
    public static Stream<XbrlContextDimension> removeDuplicatesAsStream(Stream<XbrlContextDimension> xbrlContextDimensions){
        Map<String, XbrlContextDimension> map = new HashMap<>();
        xbrlContextDimensions.forEach(d -> map.put(d != null ? d.getDimension() : null, d));
        return map.keySet().stream().map(map::get);
    }

    /**
     * Explicit-member constructor; domain and domainValue stay null.
     */
    public XbrlContextDimension(String dimension, String member) {
        this.dimension = dimension;
        this.member = member;
        setDimensionType(DimensionType.EXPLICIT_MEMBER);
    }

    /**
     * Typed-member constructor; member stays null.
     */
    public XbrlContextDimension(String dimension, String domain, String domainValue) {
        this.dimension = dimension;
        this.domain=domain;
        this.domainValue = domainValue;
        setDimensionType(DimensionType.TYPED_MEMBER);
    }

    /**
     * Produces the canonical text behind dimensionToHash: after deduplication, entries are
     * formatted, nulls dropped and lines sorted, so the result does not depend on input or hash
     * order, e.g. "ax -> m1; bx -> dom -> 42". An entry whose dimensionType is neither kind, null
     * included, throws IllegalArgumentException.
     */
    public static String dimensionsToString(List<XbrlContextDimension> xbrlContextDimensions){
        Function<XbrlContextDimension,String> dimensionToString=d->{
            if(d==null) return null;
            if(d.getDimensionType()== DimensionType.EXPLICIT_MEMBER){
                return d.getDimension().trim()+" -> "+d.getMember().trim();
            } else if (d.getDimensionType()== DimensionType.TYPED_MEMBER){
                // A null domain or domainValue becomes an empty string rather than the text null.
                String domain = d.getDomain() != null ? d.getDomain().trim() : "";
                String domainValue = d.domainValue != null ? d.getDomainValue() : ""; //значение домена не обрезается (trim)
                return d.getDimension().trim()+" -> "+domain+" -> "+domainValue;
            } else {
                throw new IllegalArgumentException("Unsupported dimensionType: "+d.getDimensionType());
            }
        };

        return removeDuplicates(xbrlContextDimensions)
                .stream()
                .map(dimensionToString)
                .filter(s -> s != null)
                .sorted()
                .collect(Collectors.joining("; "));
    }

    /**
     * Inverse of dimensionsToString: splits on ";" and then on "->", trimming each part, so "ax ->
     * m1; bx -> dom -> 42" gives an explicit ax/m1 and a typed bx/dom/42. A piece with any other
     * part count, such as the one an empty string produces, becomes an entry with every field
     * null.
     */
    public static List<XbrlContextDimension> dimensionsFromString(String dimensionsString){
        String[] dimPairs = dimensionsString.split(";");
        List<XbrlContextDimension> dimensions = Arrays.asList(dimPairs).stream().map(p -> {
            String[] parts = p.split("->");
            XbrlContextDimension dimAspect = new XbrlContextDimension();
            if(parts.length==2){
                String dimint = StringUtils.trim(parts[0]);
                String memint = StringUtils.trim(parts[1]);
                dimAspect.setDimension(dimint);
                dimAspect.setMember(memint);
                dimAspect.setDimensionType(DimensionType.EXPLICIT_MEMBER);
            } else if(parts.length==3) {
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
     * Builds the open string straight from AspectData. It drops aspects equal to their default
     * (the map must not be null), converts the rest, keeps the last entry per dimension name and
     * then formats like dimensionsOpenString. Example: with defaults {cx: c0} and explicit set
     * {ax}, the inputs ax=m1, bx=dom/42 and cx=c0 give "ax -> X; bx -> dom -> X", where X is the
     * constant's text.
     */
    public static String buildOpenHashString(Stream<AspectData> dimensions, Map<String,String> dimensionsDefault, Set<String> explicitAspectNodeSet){
        Function<XbrlContextDimension,String> dimensionToString=d->{
            if(d==null) return null;
            if(d.getDimensionType()== DimensionType.EXPLICIT_MEMBER){
                if(explicitAspectNodeSet != null && explicitAspectNodeSet.contains(d.getDimension())){
                    return d
                            .getDimension()
                            .trim()
                            +" -> "
                            + CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
                }

                return d.getDimension().trim()+" -> "+d.getMember().trim();
            } else if (d.getDimensionType()== DimensionType.TYPED_MEMBER){
                String domain = d.getDomain() != null ? d.getDomain().trim() : "";
                return d.getDimension().trim()+" -> "+domain+" -> "+ CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
            } else {
                throw new IllegalArgumentException("Unsupported dimensionType: "+d.getDimensionType());
            }
        };

        return dimensions
                .filter(d -> !dimensionsDefault.containsKey(d.getAspect()) || !dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue()))
                .map(d -> {
                    // Only TYPED_MEMBER aspects become typed; any other dimension type, null
                    // included, becomes an explicit member with the aspect value.
                    if(d.getDimensionType() == DimensionType.TYPED_MEMBER)
                        return new XbrlContextDimension(d.getAspect(), d.getDomain(),d.getAspectValue());
                    else
                        return new XbrlContextDimension(d.getAspect(),d.getAspectValue());
                })
                .collect(Collectors.toMap(XbrlContextDimension::getDimension, Function.identity(), (a,b)->b))
                .values()
                .stream()
                .map(dimensionToString)
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.joining("; "));
    }

    /**
     * Copies this dimension into an AspectData of type DIMENSION. The dimensionType must be
     * non-null; for a type other than the two handled, only the aspect name and type are set.
     */
    public AspectData toAspectData(){
        AspectData aspectData = new AspectData();
        aspectData.setType(AspectType.DIMENSION);
        aspectData.setDimensionType(this.getDimensionType());
        aspectData.setAspect(this.getDimension());
        if(this.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)){
            aspectData.setAspectValue(this.getMember());
        }else if(this.getDimensionType().equals(DimensionType.TYPED_MEMBER)){
            aspectData.setDomain(this.getDomain());
            aspectData.setAspectValue(this.getDomainValue());
        }

        return aspectData;
    }

    /**
     * MD5 hex of the canonical text, so the same dimension set in any order gives the same
     * 32-character key.
     */
    public static String dimensionToHash(List<XbrlContextDimension> xbrlContextDimensions){
        return DigestUtils.md5Hex(dimensionsToString(xbrlContextDimensions));
    }

    /**
     * Sorted dimension names only, joined by ";" without spaces; unlike dimensionsToString, it
     * neither deduplicates nor includes members.
     */
    public static String dimintsToString(List<XbrlContextDimension> xbrlContextDimensions){
        return xbrlContextDimensions
                .stream()
                .map(d -> d.getDimension())
                .sorted()
                .collect(Collectors.joining(";"));
    }

    /**
     * Убираем из набора измерений определенный набора с определенными приоритетными значениями
     * @return выборка из аспект ничего не содержащая не содержащая заданных значений
     */
    public static List<AspectData> removeDefaultDimensionsFromStream(Stream<AspectData> dimensions, Map<String,String> dimensionsDefault){
        // An aspect is dropped only when the map has its name and its value equals the default. A
        // null aspect value is kept, and aspect type is not checked.
        return dimensions
                .filter(d -> !dimensionsDefault.containsKey(d.getAspect()) || !dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue()))
                .collect(Collectors.toList());
    }

    /**
     * List form of removeDefaultDimensionsByStream, collected eagerly.
     */
    public static List<AspectData> removeDefaultDimensions(List<AspectData> dimensions, Map<String,String> dimensionsDefault){
        return removeDefaultDimensionsByStream(dimensions.stream(), dimensionsDefault).collect(Collectors.toList());
    }

    /**
     * Убираем из набора измерений определенный набора с определенными приоритетными значениями
     * @return выборка из аспект ничего не содержащая не содержащая заданных значений
     */
    public static Stream<AspectData> removeDefaultDimensionsByStream(Stream<AspectData> dimensions, Map<String,String> dimensionsDefault){
        // Lazy: the filter runs only when the returned stream is consumed.
        return dimensions
                .filter(d -> !dimensionsDefault.containsKey(d.getAspect()) || !dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue()));
    }

    /**
     * Оставляем из набора измерений определенный набора с определенными приоритетными значениями
     * @return выборка, содержащая только измерения с заданными значениями и аспекты, не являющиеся измерениями
     */
    public static List<AspectData> removeNonDefaultDimensions(List<AspectData> dimensions, Map<String,String> dimensionsDefault){
        // Complement of the default filter for dimensions: a DIMENSION aspect survives only if it
        // equals its default, while aspects of any other type always pass.
        return dimensions
                .stream()
                .filter(d -> !d.getType().equals(AspectType.DIMENSION) || (dimensionsDefault.containsKey(d.getAspect()) && dimensionsDefault.get(d.getAspect()).equals(d.getAspectValue())))
                .collect(Collectors.toList());
    }

    public static List<XbrlContextDimension> buildFromAspectDataList(List<AspectData> dimensions){
        return buildFromAspectDataListAsStream(dimensions)
                .collect(Collectors.toList());
    }

    /**
     * Lazy mapping over the list, using the same typed-or-explicit rule as buildOpenHashString.
     */
    public static Stream<XbrlContextDimension> buildFromAspectDataListAsStream(List<AspectData> dimensions){
        return dimensions
                .stream()
                .map(d -> {
                    if(d.getDimensionType() == DimensionType.TYPED_MEMBER)
                        return new XbrlContextDimension(d.getAspect(), d.getDomain(),d.getAspectValue());
                    else
                        return new XbrlContextDimension(d.getAspect(),d.getAspectValue());
                });
    }

    /**
     * Удаляет из набора измерений домены, оставляя дименшен
     */
    public static List<XbrlContextDimension> clearDomainsFromDimensions(List<XbrlContextDimension> xbrlContextDimensions){
        // Explicit entries are returned as the same instances, shared with the input list. Every
        // other entry is deep-copied through Java serialization before domain and domainValue are
        // cleared, so the input objects stay unchanged. A cleared typed entry then renders in
        // dimensionsToString as "ax ->  -> ".
        return xbrlContextDimensions
            .stream()
            .map(d -> {
                if(d.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER))
                    return d;
                    XbrlContextDimension clone = SerializationUtils.clone(d);
                    clone.setDomain(null);
                    clone.setDomainValue(null);
                    return clone;
                })
            .collect(Collectors.toList());
    }

    /**
     * Consumes the stream and deduplicates last-wins. It then writes
     * CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE in place of the value for explicit axes listed in
     * explicitAspectNodeSet (a null set means none) and for every typed axis, so a typed bx with
     * value 42 or 43 gives the same line.
     */
    public static String dimensionsOpenString(Stream<XbrlContextDimension> xbrlContextDimensions, Set<String> explicitAspectNodeSet){
        Function<XbrlContextDimension,String> dimensionToString=d->{
            if(d==null) return null;
            if(d.getDimensionType()== DimensionType.EXPLICIT_MEMBER){
                if(explicitAspectNodeSet != null && explicitAspectNodeSet.contains(d.getDimension())){
                    return d
                        .getDimension()
                        .trim()
                        +" -> "
                        + CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
                }else
                    return d.getDimension().trim()+" -> "+d.getMember().trim();

            } else if (d.getDimensionType()== DimensionType.TYPED_MEMBER){
                String domain = d.getDomain() != null ? d.getDomain().trim() : "";
                return d.getDimension().trim()+" -> "+domain+" -> "+ CONST_GENERATED_OPEN_AXIS_DOMAIN_VALUE;
            } else {
                throw new IllegalArgumentException("Unsupported dimensionType: "+d.getDimensionType());
            }
        };

        return removeDuplicatesAsStream(xbrlContextDimensions)
                    .map(dimensionToString)
                    .filter(s -> s != null)
                    .sorted()
                    .collect(Collectors.joining("; "));
    }

    /**
     * Преобразует набор измерений в хэш строку с учетом открытых осей
     */
    public static String dimensionsOpenToHash(List<XbrlContextDimension> xbrlContextDimensions, Set<String> explicitAspectNodeSet){
        // List entry point; the result is the MD5 hex of dimensionsOpenString.
        return dimensionsOpenToHashByStream(xbrlContextDimensions.stream(),explicitAspectNodeSet);
    }

    public static String dimensionsOpenToHashByStream(Stream<XbrlContextDimension> xbrlContextDimensions, Set<String> explicitAspectNodeSet){
        return DigestUtils.md5Hex(dimensionsOpenString(xbrlContextDimensions, explicitAspectNodeSet));
    }

    /**
     * Compares name and value only: for typed entries the domain is ignored and domainValue is
     * compared, otherwise member is compared. A null value on this side throws
     * NullPointerException, while a null aspect value on the other side gives false.
     */
    public boolean equalsWithAspectData(AspectData aspectData){
        if(this.getDimensionType()==DimensionType.TYPED_MEMBER)
            return
                    this.getDimension().equals(aspectData.getAspect()) &&
                            this.getDomainValue().equals((aspectData.getAspectValue()))
                    ;
        else return this.getDimension().equals(aspectData.getAspect()) && this.getMember().equals((aspectData.getAspectValue()));
    }

    /**
     * Concatenates one xbrldi element per entry, in list order, without deduplication or sorting.
     * Only the typed value goes through XML 1.1 escaping; dimension, member and domain are
     * inserted as given. Example: typed d:ax, domain d:dom, value a<b gives <xbrldi:typedMember
     * dimension="d:ax"><d:dom>a&lt;b</d:dom></xbrldi:typedMember>.
     */
    public static String buildScenario(List<XbrlContextDimension> xbrlContextDimensions){
        Function<XbrlContextDimension,String> buildScenarioFunction=dim->{
            if(dim.getDimensionType()== DimensionType.EXPLICIT_MEMBER){
                String template="<xbrldi:explicitMember dimension=\"%s\">%s</xbrldi:explicitMember>";
                return String.format(template,dim.getDimension(),dim.getMember());
            }else if(dim.getDimensionType()== DimensionType.TYPED_MEMBER){
                // %2$s reuses the domain argument, so the closing tag matches the opening element
                // name.
                String template="<xbrldi:typedMember dimension=\"%s\"><%s>%s</%2$s></xbrldi:typedMember>";
                return String.format(template,dim.getDimension(),dim.getDomain(), StringEscapeUtils.escapeXml11(dim.getDomainValue()));
            }else{
                throw new IllegalArgumentException("Unsupported dimensionType");
            }
        };

        return xbrlContextDimensions.stream().map(buildScenarioFunction).collect(Collectors.joining());
    }

    /**
     * Axis name, used as the key by every last-wins deduplicating helper.
     */
    private String dimension;
    private String member;
    private DimensionType dimensionType;
    private String domain;
    private String domainValue;

    /**
     * Not read by any method here, but included in the equals and hashCode that Lombok generates.
     */
    private String label;
}
