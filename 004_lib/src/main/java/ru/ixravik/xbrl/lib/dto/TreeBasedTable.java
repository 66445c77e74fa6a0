/*
 * Holds one table definition read from JSON, with row, column and Z-axis header trees, cell
 * templates, namespaces and enums, and fills in the template fields that JSON does not carry.
 * calculateUniDataExtraFields must be called after deserialization. It first numbers every header
 * item with a level, a 1-based order, a parent link and a string sort key. Then, for each
 * template, it searches the three trees (Z axes, then columns, then rows) for the item matching
 * the concept and the template key. It copies that item's constraint, order, period xpath, rc code
 * and sort key, and fills each member from the item whose id it names. The later lookups depend on
 * the parent links and keys set in the first step, and compareTo orders tables by role name.
 */
package ru.ixravik.xbrl.lib.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.model.xsd.PeriodXpath;

@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeBasedTable implements Comparable {

    @JsonProperty("roleLabel")
    public String roleLabel;

    @JsonProperty("reportParameters")
    @JsonAlias("ReportParameters")
    public HashMap<String, String> reportParameters = new HashMap<>();

    @JsonProperty("role")
    @JsonAlias("Role")
    public Role role;

    @JsonProperty("constraint")
    @JsonAlias("Constraint")
    public RoleConstraint constraint;

    /**
     * Two maps can carry the templates: this one under "UniDataTemplates", and uniDataTemplatesNew
     * under "uniDataTemplates". calculateUniDataExtraFields works on this one and copies the other
     * in only when this one's values are empty.
     */
    @JsonAlias("UniDataTemplates")
    @JsonProperty("UniDataTemplates")
    public MultiKeyDictionary uniDataTemplates = new MultiKeyDictionary();

    @JsonProperty("uniDataTemplates")
    @JsonAlias("uniDataTemplates")
    public HashMap<String, UniDataTemplate> uniDataTemplatesNew = new HashMap<>();

    @JsonProperty("openExplicitDimensions")
    @JsonAlias("OpenExplicitDimensions")
    public List<String> openExplicitDimensions = new ArrayList<>();

    @JsonProperty("OpenDimensions")
    @JsonAlias("OpenDimensions")
    public HashMap<String, HashMap<String, String>> openDimensions = new HashMap<>();

    @JsonProperty("namespaces")
    @JsonAlias("Namespaces")
    public HashMap<String, String> namespaces = new HashMap<>();

    //заголовоки строк
    @JsonProperty("rows")
    @JsonAlias("Rows")
    public List<HeaderItem> rows;

    //заголовоки столбцов
    @JsonProperty("columns")
    @JsonAlias("Columns")
    public List<HeaderItem> columns;

    //заголовоки Z-осей
    @JsonProperty("zAxies")
    @JsonAlias("ZAxies")
    public List<HeaderItem> zAxies;

    //перечисления
    @JsonProperty("enums")
    @JsonAlias("Enums")
    public HashMap<String, List<EnumItem>> enums;


    public void calculateUniDataExtraFields(HashMap<String, String> periodsDictionary) throws ConversionException {
        // проставим у заголовков осей уровни / сортировки
        Integer level = 0;

        try {
            // The offsets put Z-axis keys in the 1000000 range, rows in 2000000 and columns in
            // 3000000, so keys of equal depth sort Z axes before rows before columns. This
            // numbering must come first, because the loop below reads the parent links and sort
            // keys it sets.
            buildLevelsForHeaderItems(zAxies, level + 1000000, null);
            buildLevelsForHeaderItems(rows, level + 2000000, null);
            buildLevelsForHeaderItems(columns, level + 3000000, null);

            // If both maps hold templates, the new map is ignored.
            if (!uniDataTemplatesNew.isEmpty() && uniDataTemplates.values.isEmpty()) {
                uniDataTemplates.values = uniDataTemplatesNew;
            }

            // Each concept lookup needs the header item's factName to equal the concept and its id
            // to be a substring of this key. The trees are searched Z axes first, then columns,
            // then rows.
            for (String key : uniDataTemplates.values.keySet()) {
                UniDataTemplate uniDataTemplate = uniDataTemplates.values.get(key);
                uniDataTemplate.conceptConstraint = getConceptCellType(uniDataTemplate.concept, key);
                uniDataTemplate.conceptOrder = getConceptOrder(uniDataTemplate.concept, key);
                uniDataTemplate.conceptPeriodXpath = getPeriodXpath(uniDataTemplate.xbrlPeriodType,
                        uniDataTemplate.tag, key, periodsDictionary);

                HeaderItem conceptsHeaderItem = getConceptsHeaderItem(uniDataTemplate.concept, key);
                uniDataTemplate.rcCode = getRcCode(conceptsHeaderItem);
                // If no tree has a header item for the concept, this line throws and the catch
                // below turns the error into a ConversionException.
                uniDataTemplate.conceptLevel = conceptsHeaderItem.sortLevelOrderKey;

                for (Member member : uniDataTemplate.explicitMembers) {
                    fillMemberInfo(member);
                }

                for (TMember tMember : uniDataTemplate.typedMembers) {
                    fillMemberInfo(tMember);
                }
            }
        }
        catch (Exception ex) {
            // Any failure during numbering or lookups is rethrown with the INVALID_JSON_CACHE
            // error, and the original exception is kept as the cause.
            throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_CACHE, ex.getMessage(), ex);
        }
    }

    /**
     * Walks up the parent links set by buildLevelsForHeaderItems and returns the first non-empty
     * rcCode. For example, an item with "" under a parent holding a code returns the parent's
     * code. A null start gives "".
     */
    private String getRcCode(HeaderItem conceptsHeaderItem) {
        String rcCode = "";

        while (conceptsHeaderItem != null && rcCode.isEmpty()) {
            rcCode = conceptsHeaderItem.rcCode;
            conceptsHeaderItem = conceptsHeaderItem.parentHeaderItem;
        }

        return rcCode;
    }

    private HeaderItem getConceptsHeaderItem(String concept, String key) {
        // An axis search that hits runs twice, once for the null test and once for the value, and
        // the first axis with a match decides the result.
        return getConceptsHeaderItem(concept, key, zAxies) != null ? getConceptsHeaderItem(concept, key, zAxies) :
                getConceptsHeaderItem(concept, key, columns) != null ? getConceptsHeaderItem(concept, key, columns) :
                        getConceptsHeaderItem(concept, key, rows);
    }

    /**
     * Checks every item of this level before descending, then searches each item's subtree in list
     * order and returns the first hit. A match at this level therefore wins over any deeper one.
     */
    private HeaderItem getConceptsHeaderItem(String concept, String key, List<HeaderItem> parent) {
        HeaderItem conceptsHI = parent.stream()
                .filter(hi -> hi.factName != null && hi.factName.equals(concept) && key.contains(hi.id))
                .findFirst()
                .orElse(null);

        if (conceptsHI == null) {
            for (HeaderItem hi : parent) {
                conceptsHI = getConceptsHeaderItem(concept, key, hi.children);

                if (conceptsHI != null) {
                    return conceptsHI;
                }
            }
        }

        return conceptsHI;
    }

    /**
     * Prefixes names first, then copies from the header item whose id equals headerItemId. If no
     * such item exists, the member is changed only by the prefixing.
     */
    private void fillMemberInfo(Member member) {
        appendPrefixIfNeeds(member);

        String id = member.headerItemId;
        HeaderItem headerItem = getHeaderItemById(id);

        if (headerItem != null) {
            member.level = headerItem.level;
            member.order = headerItem.order;
            member.constraint = headerItem.constraint;
            member.sortLevelOrderKey = headerItem.sortLevelOrderKey;
            // The dimension's own label wins over the header item's label.
            member.label = member.dimension.label != null ? member.dimension.label : headerItem.label;
            member.rcCode = headerItem.rcCode;

            // A constraint naming an enum present in enums attaches that enum's items and leaves
            // the label as set above. Typed members without one also keep that label.
            if (member.constraint != null && member.constraint.enumId != null && enums.containsKey(member.constraint.enumId)) {
                member.enumItems = enums.get(member.constraint.enumId);
            }
            else if (!isTaxis(member)) {
                // For explicit members without an enum, this appends the value label with its
                // first character lowercased. For example, "Total" becomes " - total". The first
                // character is replaced as plain text. An empty value label throws.
                member.label += " - " + member.value.label.substring(0, 1).toLowerCase()
                        + member.value.label.substring(1);
            }
        }
    }

    /**
     * For each namespace whose URI equals the dimension's namespace, the name gets that prefix, so
     * dimension "Axis" in the namespace mapped to "ab" becomes "ab:Axis". Typed members get the
     * same treatment for their domain, and explicit members for their value. The startsWith checks
     * keep a repeated call from adding the prefix again.
     */
    private void appendPrefixIfNeeds(Member member) {
        for (String prefix : namespaces.keySet()) {
            if (namespaces.get(prefix).equals(member.dimension.namespace) && !member.dimension.name.startsWith(prefix + ":")) {
                member.dimension.name = prefix + ":" + member.dimension.name;
            }

            if (isTaxis(member)) {
                TMember tMember = (TMember) member;

                if (namespaces.get(prefix).equals(tMember.domain.namespace) && !tMember.domain.name.startsWith(prefix + ":")) {
                    tMember.domain.name = prefix + ":" + tMember.domain.name;
                }
            }
            else {
                if (namespaces.get(prefix).equals(member.value.namespace) && !member.value.name.startsWith(prefix + ":")) {
                    member.value.name = prefix + ":" + member.value.name;
                }
            }
        }
    }

    /**
     * order is 1-based among siblings. Level and order are added as numbers, so keys of one depth
     * have the same width and sort by order: 2000000 + 2 gives the root key "2000002_", and a child
     * appends its sum to the parent key: "2000002_" + (2001000 + 1) gives "2000002_2001001_".
     */
    private void buildLevelsForHeaderItems(List<HeaderItem> headerItems, Integer level, HeaderItem parentHeaderItem) {
        int i = 0;
        for (HeaderItem headerItem : headerItems) {
            headerItem.level = level;
            headerItem.parentHeaderItem = parentHeaderItem;

            i++;
            headerItem.order = i;

            headerItem.sortLevelOrderKey = parentHeaderItem == null ? level + headerItem.order + "_" :
                    parentHeaderItem.sortLevelOrderKey + (level + headerItem.order) + "_";

            // Children are one step deeper, at level plus 1000, and this item is passed as their
            // parent. Its own key must therefore be set before this call.
            buildLevelsForHeaderItems(headerItem.children, level + 1000, headerItem);

        }

    }

    /**
     * Uses the same search order as getConceptsHeaderItem, but returns the matched item's
     * constraint.
     */
    private Constraint getConceptCellType(String concept, String key) {
        return getConceptCellType(concept, key, zAxies) != null ? getConceptCellType(concept, key, zAxies) :
                getConceptCellType(concept, key, columns) != null ? getConceptCellType(concept, key, columns) :
                        getConceptCellType(concept, key, rows);
    }

    /**
     * A matching item with a null constraint counts as no match, so the search goes on into the
     * children.
     */
    private Constraint getConceptCellType(String concept, String key, List<HeaderItem> parent) {
        Optional<HeaderItem> optionalHeaderItem = parent.stream()
                .filter(hi -> hi.factName != null &&  hi.factName.equals(concept) && key.contains(hi.id))
                .findFirst();
        Constraint constraint = optionalHeaderItem.map(headerItem -> headerItem.constraint).orElse(null);

        if (constraint == null) {
            for (HeaderItem hi : parent) {
                constraint = getConceptCellType(concept, key, hi.children);

                if (constraint != null) {
                    return constraint;
                }
            }
        }

        return constraint;
    }

    private Integer getConceptOrder(String concept, String key) {
        return getConceptOrder(concept, key, zAxies) != null ? getConceptOrder(concept, key, zAxies) :
                getConceptOrder(concept, key, columns) != null ? getConceptOrder(concept, key, columns) :
                        getConceptOrder(concept, key, rows);
    }

    /**
     * buildLevelsForHeaderItems sets order on every item, so any concept match yields its 1-based
     * position among its siblings.
     */
    private Integer getConceptOrder(String concept, String key, List<HeaderItem> parent) {
        Optional<HeaderItem> optionalHeaderItem = parent.stream()
                .filter(hi -> hi.factName != null && hi.factName.equals(concept) && key.contains(hi.id))
                .findFirst();
        Integer order = optionalHeaderItem.map(headerItem -> headerItem.order).orElse(null);

        if (order == null) {
            for (HeaderItem hi : parent) {
                order = getConceptOrder(concept, key, hi.children);

                if (order != null) {
                    return order;
                }
            }
        }

        return order;
    }

    private HeaderItem getHeaderItemById(String id) {
        return getHeaderItemById(id, zAxies) != null ? getHeaderItemById(id, zAxies) :
                getHeaderItemById(id, columns) != null ? getHeaderItemById(id, columns) :
                        getHeaderItemById(id, rows);
    }

    /**
     * Matches the id exactly, unlike the concept and period searches, which only need the id to
     * appear inside the template key.
     */
    private HeaderItem getHeaderItemById(String id, List<HeaderItem> parent) {
        HeaderItem headerItem = parent.stream()
                .filter(hi -> hi.id.equals(id))
                .findFirst()
                .orElse(null);

        if (headerItem == null) {
            for (HeaderItem hi : parent) {
                headerItem = getHeaderItemById(id, hi.children);

                if (headerItem != null) {
                    return headerItem;
                }
            }
        }

        return headerItem;
    }

    private PeriodXpath getPeriodXpath(XbrlPeriodType periodType, String tag, String key, HashMap<String, String> periodsDictionary) {
        return getPeriodXpath(periodType, tag, key, periodsDictionary, zAxies) != null ?
                getPeriodXpath(periodType, tag, key, periodsDictionary, zAxies) :
                getPeriodXpath(periodType, tag, key, periodsDictionary, columns) != null ?
                        getPeriodXpath(periodType, tag, key, periodsDictionary, columns) :
                        getPeriodXpath(periodType, tag, key, periodsDictionary, rows);
    }

    /**
     * Only the first item at this level whose id is in the key and whose periodExpressions is not
     * null is considered, and its concept is not checked. If its list is non-empty, the result
     * comes from that list alone, so no matching expression gives null without searching children.
     * Children are searched only when no such item exists or its list is empty.
     */
    private PeriodXpath getPeriodXpath(XbrlPeriodType periodType, String tag, String key, HashMap<String, String> periodsDictionary, List<HeaderItem> parent) {
        PeriodXpath xPath = null;

        Optional<HeaderItem> optionalHeaderItem = parent.stream()
                .filter(hi -> key.contains(hi.id) && hi.periodExpressions != null)
                .findFirst();

        List<PeriodExpression> periodExpressions = optionalHeaderItem.map(hi -> hi.periodExpressions)
                .orElse(null);

        if (periodExpressions != null && !periodExpressions.isEmpty()) {
            PeriodExpression periodExpression = periodExpressions.stream()
                    .filter(pe -> pe.xbrlPeriodType.equals(periodType) && (pe.tag == null ? "" : pe.tag).equals(tag == null ? "" : tag))
                    .findFirst()
                    .orElse(null);

            if (periodExpression != null ) {
                // Instant periods use one id, and every other type, CONTEXT included, uses start
                // and end ids. With a dictionary, ids are replaced by its values, and an id
                // missing from it becomes null.
                if (periodExpression.xbrlPeriodType.equals(XbrlPeriodType.INSTANT)) {
                    xPath = new PeriodXpath(periodsDictionary == null ? periodExpression.instantId : periodsDictionary.get(periodExpression.instantId));
                }
                else {
                    xPath = periodsDictionary == null ? new PeriodXpath(periodExpression.durationStartId, periodExpression.durationEndId) :
                            new PeriodXpath(periodsDictionary.get(periodExpression.durationStartId), periodsDictionary.get(periodExpression.durationEndId));
                }
            }
        }
        else {
            for (HeaderItem hi : parent) {
                xPath = getPeriodXpath(periodType, tag, key, periodsDictionary, hi.children);

                if (xPath != null) {
                    return xPath;
                }
            }
        }

        return xPath;
    }


    /**
     * Exact class test, so only TMember itself counts and a subclass of it does not.
     */
    private boolean isTaxis(Member member) {
        return member.getClass() == TMember.class;
    }

    @Override
    public int compareTo(Object o) {
        // Orders tables by role name with plain string comparison, and the argument must be a
        // TreeBasedTable.
        return role.name.compareTo(((TreeBasedTable) o).role.name);
    }
}
