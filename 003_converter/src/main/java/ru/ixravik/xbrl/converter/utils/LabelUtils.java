/*
 * Builds display labels for a cell or row from its list of AspectData entries, trimming each piece
 * and joining the pieces with ", ". calcLabel and calcLabelId share one selection rule: an
 * explicit label wins, a list holding only period parameters is labelled by its dates, and
 * otherwise concept and dimension labels are used. calcMemberLabel always puts date labels first.
 * A shared private helper derives those date labels through AspectUtils.
 */
package ru.ixravik.xbrl.converter.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;

public class LabelUtils {

    /**
     * A non-null labLabel is returned as is, even when empty. Example: aspects labelled "Revenue "
     * and "Region" give "Revenue, Region".
     */
    public static String calcLabel(List<AspectData> aspectDataList, String labLabel) {
        if (labLabel != null) {
            return labLabel;
        }

        List<String> labels = new ArrayList<>();
        // True when the list is empty or every entry is PARAMS_PERIOD; in that case only the date
        // labels are used.
        if (aspectDataList.stream().filter(aspectData -> aspectData.getType() != AspectType.PARAMS_PERIOD)
                .collect(Collectors.toList()).size() == 0) {
            labels.addAll(generateDateParamLabels(aspectDataList));
        } else {
            for (AspectData aspectData : aspectDataList) {
                if (aspectData.getType() == AspectType.CONCEPT || aspectData.getType() == AspectType.DIMENSION) {
                    if (aspectData.getLabel() != null) {
                        labels.add(aspectData.getLabel());
                    }
                }
            }
        }
        if (labels.isEmpty()) {
            return "";
        }
        return labels.stream().map(p -> p.trim()).collect(Collectors.joining(", "));
    }

    /**
     * Unlike calcLabel, date labels are added first in every case, and the axis label is preferred
     * over the plain label. A blank plain label is skipped, while a non-null axis label is added
     * even if it is blank.
     */
    public static String calcMemberLabel(List<AspectData> aspectDataList) {
        List<String> labels = new ArrayList<>();
        labels.addAll(generateDateParamLabels(aspectDataList));
        for (AspectData aspectData : aspectDataList) {
            if (aspectData.getType() == AspectType.CONCEPT || aspectData.getType() == AspectType.DIMENSION) {
                if (aspectData.getAxisLabel() != null) {
                    labels.add(aspectData.getAxisLabel());
                } else {
                    if (!StringUtils.isBlank(aspectData.getLabel())) {
                        labels.add(aspectData.getLabel());
                    }
                }
            }
        }
        if (CollectionUtils.isEmpty(labels)) {
            return "";
        }
        return labels.stream().map(p -> p.trim()).collect(Collectors.joining(", "));
    }

    /**
     * The default period, when found, comes first, followed by one date label per distinct
     * non-null tag. Entries without a tag take no part in the per-tag step, and tag order follows
     * the grouping map, not the input list.
     */
    private static List<String> generateDateParamLabels(List<AspectData> aspectDataList) {
        List<String> labels = new ArrayList<>();
        PeriodDates defaultPeriodDates = AspectUtils.getDefaultPeriodDates(aspectDataList);
        if (defaultPeriodDates != null) {
            labels.add(defaultPeriodDates.formatDate());
        }
        Map<String, List<AspectData>> tagToAsp = aspectDataList.stream().filter(it -> it.getTag() != null)
                .collect(Collectors.groupingBy(AspectData::getTag));
        for (String tag : tagToAsp.keySet()) {
            PeriodDates paramPeriodDates = AspectUtils.getParamPeriodDates(tagToAsp.get(tag));
            if (paramPeriodDates != null) {
                labels.add(paramPeriodDates.formatDate());
            }
        }
        return labels;
    }

    /**
     * Only DIMENSION entries contribute, through their axis value label; concepts are ignored.
     */
    public static String calcMemberValueLabel(List<AspectData> aspectDataList) {
        List<String> labels = new ArrayList<>();
        for (AspectData aspectData : aspectDataList) {
            if (aspectData.getType() == AspectType.DIMENSION) {
                if (aspectData.getAxisValueLabel() != null) {
                    labels.add(aspectData.getAxisValueLabel());
                }
            }
        }
        if (CollectionUtils.isEmpty(labels)) {
            return "";
        }
        return labels.stream().map(p -> p.trim()).collect(Collectors.joining(", "));
    }

    /**
     * Uses the same selection as calcLabel, but the trimmed labels are concatenated with no
     * separator, so "Revenue" and "Region" give "RevenueRegion".
     */
    public static String calcLabelId(List<AspectData> aspectDataList, String labLabel) {
        if (labLabel != null) {
            return labLabel;
        }
        List<String> labels = new ArrayList<>();
        if (aspectDataList.stream().filter(aspectData -> aspectData.getType() != AspectType.PARAMS_PERIOD)
                .collect(Collectors.toList()).size() == 0) {
            labels.addAll(generateDateParamLabels(aspectDataList));
        } else {
            for (AspectData aspectData : aspectDataList) {
                if (aspectData.getType() == AspectType.CONCEPT || aspectData.getType() == AspectType.DIMENSION) {
                    if (aspectData.getLabel() != null) {
                        labels.add(aspectData.getLabel());
                    }
                }
            }
        }
        if (labels.isEmpty()) {
            return "";
        }
        String res = "";
        for (String l: labels) {
            res += l.trim();
        }
        return res;
    }

}
