/*
 * Derives a PeriodDates value from a list of aspect entries, either from an aspect of type PERIOD
 * or from separate period type, start, end and instant entries. Untagged entries form the default
 * period, and entries that share a tag form a period for that tag, which a concept picks through
 * its tag selector. getParamPeriodDates turns one group into a PeriodDates, and the concept
 * methods fall back to the default when no tagged group gives a period.
 */
package ru.ixravik.xbrl.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

/**
 * Набор инструментов для работы с представлениями аспектов и их значений
 */
public class AspectUtils {
    private static final Logger log = LoggerFactory.getLogger(AspectUtils.class);

    /**
     * Holds the four period aspect names added by the static block; getDefaultPeriodDates keeps
     * only untagged entries whose aspect name is in this set.
     */
    public final static HashSet<String> PERIODS = new HashSet<>();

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

    /**
     * Формирует объект для класса аспекта Период
     */
    public static PeriodDates getDefaultPeriodDates(List<AspectData> aspectDataList) {
        // When several entries have type PERIOD the reduce keeps the last one, and only its aspect
        // value builds the result; entries with a null type are dropped first so equals is never
        // called on null.
        Optional<AspectData> periodAspect = aspectDataList.stream().filter(a -> a.getType()!=null)
                .filter(a -> a.getType().equals(AspectType.PERIOD)).reduce((a, b) -> b);  // вернуть последний
        if(periodAspect.isPresent()) {
            return new PeriodDates(periodAspect.get().getAspectValue());
        }

        // Without a PERIOD entry the default is built from untagged period-name entries only, so
        // tagged entries never reach the default; if there are none, getParamPeriodDates returns
        // null.
        List<AspectData> aspects = aspectDataList.stream()
                .filter(it -> it.getTag()==null && AspectUtils.PERIODS.contains(it.getAspect()))
                .collect(Collectors.toList());

        return getParamPeriodDates(aspects);
    }

    /**
     * Groups the tagged entries by tag and builds the period from the group for tag, or returns
     * null when no entry carries it; a found group can still give null, for example when it has no
     * period type entry.
     */
    private static PeriodDates getPeriodDatesForTag(List<AspectData> aspectDataList, String tag) {
        Map<String, List<AspectData>> tagToAsp =
                aspectDataList.stream().filter(it -> it.getTag()!=null)
                        .collect(Collectors.groupingBy(AspectData::getTag));

        List<AspectData> aspectDataTag = tagToAsp.get(tag);

        if(aspectDataTag==null) return null;

        return getParamPeriodDates(aspectDataTag);
    }

    /**
     * Returns defaultPeriodDates unless the concept has a tag selector whose group gives a period;
     * a null concept, or a selector with no usable group, keeps the default, and only a debug log
     * marks the fallback.
     */
    public static PeriodDates getPeriodDatesForConceptOrDefault(List<AspectData> aspectData,
                                                                AspectData concept, PeriodDates defaultPeriodDates) {

        PeriodDates periodDates = defaultPeriodDates;

        if(concept==null) return periodDates;

        if(concept.getTagSelector()!=null) {
            PeriodDates periodDatesForTag = getPeriodDatesForTag(aspectData, concept.getTagSelector());

            if(periodDatesForTag==null) {
                log.debug("Not fount period date for tag {} and concept {}, trying use default date",
                        concept.getTagSelector(), concept.getAspectValue());
                // не удалось найти аспект для тега, используем значение дат в аспекте " период"
            } else {
                log.debug("Found period date for tag {} and concept {}, date {}",
                        concept.getTagSelector(), concept.getAspectValue(), periodDatesForTag.formatDate());
                periodDates = periodDatesForTag;
            }
        }
        return periodDates;

    }

    /**
     * Like getPeriodDatesForConceptOrDefault, but the tagSelector argument is tried when the
     * concept has no selector of its own; the concept's selector takes precedence, and the default
     * stays when neither gives a period.
     */
    public static PeriodDates getPeriodDatesForConceptOrDefault1(List<AspectData> aspectData,
                                                                AspectData concept, PeriodDates defaultPeriodDates,
                                                                 String tagSelector) {

        PeriodDates periodDates = defaultPeriodDates;

        if(concept==null) return periodDates;

        if(concept.getTagSelector()!=null) {
            PeriodDates periodDatesForTag = getPeriodDatesForTag(aspectData, concept.getTagSelector());

            if(periodDatesForTag==null) {
                log.debug("Not fount period date for tag {} and concept {}, trying use default date",
                        concept.getTagSelector(), concept.getAspectValue());
                // не удалось найти аспект для тега, используем значение дат в аспекте " период"
            } else {
                log.debug("Found period date for tag {} and concept {}, date {}",
                        concept.getTagSelector(), concept.getAspectValue(), periodDatesForTag.formatDate());
                periodDates = periodDatesForTag;
            }
        } else if(tagSelector!=null) {
            PeriodDates periodDatesForTag = getPeriodDatesForTag(aspectData, tagSelector);
            if(periodDatesForTag==null) {
                log.debug("Not fount period date for tag {} and concept {}, trying use default date",
                        tagSelector, concept.getAspectValue());
                // не удалось найти аспект для тега, используем значение дат в аспекте " период"
            } else {
                log.debug("Found period date for tag {} and concept {}, date {}",
                        tagSelector, concept.getAspectValue(), periodDatesForTag.formatDate());
                periodDates = periodDatesForTag;
            }
        }
        return periodDates;
    }

    /**
     * The default comes from the same list, so a concept without a usable tag group gets that
     * list's default period, which can be null.
     */
    public static PeriodDates getPeriodDatesForConcept(List<AspectData> aspectData, AspectData concept) {
        return getPeriodDatesForConceptOrDefault(aspectData, concept, getDefaultPeriodDates(aspectData));
    }

    public static PeriodDates getParamPeriodDates(List<AspectData> aspectData) {

            // Each aspect name keeps the value of its first occurrence. Example: period type
            // 'duration', period start 'A' and period end 'B' give 'A - B'; period type 'instant'
            // with period instant 'X' gives 'X'.
            Map<String, String> aspectsCheckMap = new HashMap<String, String>();
            for (AspectData aspectDataItem : aspectData) {
                //повтор ключа - дальнейшая обработка невозможна, и нет смысла запрашивать все данные из списка
                if(aspectsCheckMap.containsKey(aspectDataItem.getAspect())){
                    // A repeated name ends the scan once a period type or an instant has been
                    // stored. Then duration joins start and end with ' - ', and any other type,
                    // including a missing one, gives the instant. Otherwise the repeat is ignored
                    // and the scan goes on. Example: type 'instant', instant 'X', then instant 'Y'
                    // returns 'X' when the second instant is reached.
                    if (aspectsCheckMap.get("period type") != null || aspectsCheckMap.get("period instant") != null) {
                        String periodType = aspectsCheckMap.get(PERIOD_TYPE);
                        if (DURATION.equals(periodType)) {
                            return new PeriodDates(aspectsCheckMap.get(PERIOD_START) + " - "
                                    + aspectsCheckMap.get(PERIOD_END));
                        } else {
                            return new PeriodDates(aspectsCheckMap.get(PERIOD_INSTANT));
                        }
                    }
                } else {
                    aspectsCheckMap.put(aspectDataItem.getAspect(), aspectDataItem.getAspectValue());
                }
            }
            // Reached only if no early return happened. Any repeated aspect name still in the list
            // keeps the value of its first occurrence.
            Map<String, String> aspects = aspectsCheckMap;

            // An empty group, or one with no period type entry, gives null rather than a
            // PeriodDates.
            if (aspects.keySet().isEmpty()) {
                return null;
            }
            String periodType = aspects.get(PERIOD_TYPE);
            if (periodType == null) {
                return null;
            }
            if (periodType.equals(DURATION)) {
                return new PeriodDates(aspects.get(PERIOD_START) + " - "
                        + aspects.get(PERIOD_END));
            } else {
                return new PeriodDates(aspects.get(PERIOD_INSTANT));
            }
    }
}
