/*
 * Derives PeriodDates for report cells from their AspectData lists. A default period comes from
 * the last aspect typed PERIOD, or else from untagged aspects whose names are in PERIODS. Concept
 * lookups take a tag selector, group tagged aspects by tag and use that tag's aspects, keeping the
 * default when nothing matches. getParamPeriodDates is the shared last step that turns period
 * type, start, end and instant aspects into one PeriodDates value.
 */
package ru.ixravik.xbrl.converter.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;

public class AspectUtils {
    private static final Logger log = LoggerFactory.getLogger(AspectUtils.class);
    /**
     * The static block below fills this set once with the four period aspect names; it is used to
     * pick untagged period aspects.
     */
    public static final HashSet<String> PERIODS = new HashSet<>();

    public static final String PERIOD_TYPE = "period type";
    public static final String PERIOD_START = "period start";
    public static final String PERIOD_END = "period end";
    public static final String PERIOD_INSTANT = "period instant";
    public static final String DURATION = "duration";
    public static final String PERIOD_START_TAG_SELECTOR = "PeriodStart";

    static {
        PERIODS.add(PERIOD_TYPE);
        PERIODS.add(PERIOD_START);
        PERIODS.add(PERIOD_END);
        PERIODS.add(PERIOD_INSTANT);
    }


    public static PeriodDates getDefaultPeriodDates(AspectCellData aspectCellData) {
        return getDefaultPeriodDates(aspectCellData.getAspectDataList());
    }


    public static PeriodDates getDefaultPeriodDates(List<AspectData> aspectDataList) {

        // reduce((a, b) -> b) keeps the last PERIOD aspect, so a later one overrides earlier ones;
        // its whole value goes to PeriodDates.
        Optional<AspectData> periodAspect = aspectDataList.stream()
                .filter(a -> a.getType() != null)
                .filter(a -> a.getType().equals(AspectType.PERIOD))
                .reduce((a, b) -> b);

        if (periodAspect.isPresent()) {
            return new PeriodDates(periodAspect.get().getAspectValue());
        } else {
            // Only untagged aspects count here, since tagged ones belong to a tag-specific period;
            // an empty result makes getParamPeriodDates return null.
            List<AspectData> aspects = aspectDataList.stream()
                    .filter(it -> it.getTag() == null && PERIODS.contains(it.getAspect()))
                    .collect(Collectors.toList());
            return getParamPeriodDates(aspects);
        }
    }

    private static PeriodDates getPeriodDatesForTag(List<AspectData> aspectDataList, String tag) {

        // Untagged aspects are dropped first because groupingBy rejects null keys.
        Map<String, List<AspectData>> tagToAsp = aspectDataList.stream()
                .filter(it -> it.getTag()!=null)
                .collect(Collectors.groupingBy(AspectData::getTag));

        List<AspectData> aspectDataTag = tagToAsp.get(tag);
        
        // Null tells callers that no aspect carries this tag, so they keep their default.
        if (aspectDataTag == null) {
            return null;
        } else {
            return getParamPeriodDates(aspectDataTag);
        }
    }

    // Ищем для ячейки даты, соответствующие данному концепту и тэгу.
    // Если не находим - берется дата по умолчанию.
    public static PeriodDates getPeriodDatesForConceptOrDefault(List<AspectData> aspectData, AspectData concept, PeriodDates defaultPeriodDates) {
        PeriodDates periodDates = defaultPeriodDates;
        if (concept==null) {
            return periodDates;
        }
        String tagSelector = concept.getTagSelector();
        AspectData tagLabel = new AspectCellData(aspectData).getTagLabel();
        // The concept's own selector wins; the tag label's selector is used only when the
        // concept's is blank.
        if (StringUtils.isBlank(tagSelector) && tagLabel!=null && StringUtils.isNotBlank(tagLabel.getTagSelector())) {
            tagSelector = tagLabel.getTagSelector();
        }
        // A failed lookup leaves the default in place rather than returning null.
        if (StringUtils.isNotBlank(tagSelector)) {
            PeriodDates periodDatesForTag = getPeriodDatesForTag(aspectData, tagSelector);
            if (periodDatesForTag==null){
                log.debug("Not fount period date for tag {} and concept {}, trying use default date", tagSelector, concept.getAspectValue());
            } else {
                log.debug("Found period date for tag {} and concept {}, date {}", tagSelector, concept.getAspectValue(), periodDatesForTag.formatDate());
                periodDates = periodDatesForTag;
            }
        }
        return periodDates;
    }

    public static PeriodDates getPeriodDatesForConceptOrDefault1(List<AspectData> aspectData, AspectData concept,
                                                           PeriodDates defaultPeriodDates, String tagSelector) {
        PeriodDates periodDates =  defaultPeriodDates;
        if (concept==null) {
            return periodDates;
        }
        // Unlike the method above, this checks for null rather than blank, and falls back to the
        // tagSelector argument instead of the tag label.
        if (concept.getTagSelector()!=null) {
            PeriodDates periodDatesForTag = getPeriodDatesForTag(aspectData, concept.getTagSelector());
            if (periodDatesForTag==null){
                log.debug("Not fount period date for tag {} and concept {}, trying use default date", concept.getTagSelector(), concept.getAspectValue());
            } else {
                log.debug("Found period date for tag {} and concept {}, date {}", concept.getTagSelector(), concept.getAspectValue(), periodDatesForTag.formatDate());
                periodDates = periodDatesForTag;
            }
        } else if (tagSelector != null) {
            PeriodDates periodDatesForTag = getPeriodDatesForTag(aspectData, tagSelector);
            if (periodDatesForTag==null){
                log.debug("Not fount period date for tag {} and concept {}, trying use default date", tagSelector, concept.getAspectValue());
            } else {
                log.debug("Found period date for tag {} and concept {}, date {}", tagSelector, concept.getAspectValue(), periodDatesForTag.formatDate());
                periodDates = periodDatesForTag;
            }
            
        }
        return periodDates;
    }
    
    public static PeriodDates getPeriodDatesForConcept(List<AspectData> aspectData, AspectData concept) {
        // The default is computed from the same list on every call.
        return getPeriodDatesForConceptOrDefault(aspectData, concept, getDefaultPeriodDates(aspectData));
    }
    //  Из списка аспектов вытаскиваем период (вида ИНТЕРВАЛ dateStart - dateEnd
    //  или МОМЕНТ)
    public static PeriodDates getParamPeriodDates(List<AspectData> aspectData) {
        // Keys are aspect names; a repeated name marks the start of a second period group.
        Map<String, String> aspectsCheckMap = new HashMap<>();  // Карта параметров
        for (AspectData aspectDataItem : aspectData) {
            if (aspectsCheckMap.containsKey(aspectDataItem.getAspect())) { // если  берем только 1 период, то выходим
                // Example: type=duration, start=S1, end=E1, type=instant gives "S1 - E1" when the
                // second type arrives, ignoring later entries. A repeat seen before any type or
                // instant is skipped and the loop goes on.
                if (aspectsCheckMap.get(PERIOD_TYPE) != null || aspectsCheckMap.get(PERIOD_INSTANT) != null){
                    String periodType = aspectsCheckMap.get(PERIOD_TYPE);
                    if (DURATION.equals(periodType)) {
                        return new PeriodDates(aspectsCheckMap.get(PERIOD_START)
                                + " - "
                                + aspectsCheckMap.get(PERIOD_END));
                    } else {
                        // For a non-duration type this returns whatever instant value has been
                        // stored so far.
                        return new PeriodDates(aspectsCheckMap.get(PERIOD_INSTANT));
                    }
                }
            } else {
                aspectsCheckMap.put(aspectDataItem.getAspect(), aspectDataItem.getAspectValue());
            }
        }

        // Поищем ещё, вдруг PERIOD где то до периода
        Map<String, String> aspects = aspectsCheckMap;

        // The map above keeps the first value seen for each aspect name, null values included.
        // An empty list gives null.
        if (aspects.keySet().isEmpty()) {return null;}

        // Дата-период либо интервал, либо дискретный
        String periodType = aspects.get(PERIOD_TYPE);

        // Without a period type no period is built, even if an instant value was found.
        if (periodType == null)
            return null;

        // Example: type=duration, start=S, end=E gives "S - E"; any other type uses the instant
        // value.
        if (periodType.equals(DURATION)) {
            return new PeriodDates(
                    aspects.get(PERIOD_START) + " - " + aspects.get(PERIOD_END));
        } else {
            return new PeriodDates(aspects.get(PERIOD_INSTANT));
        }

    }




}
