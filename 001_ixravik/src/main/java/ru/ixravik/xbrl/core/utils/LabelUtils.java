/*
 * Builds display strings from aspect entries. A row label comes from concept and dimension labels,
 * or from formatted period dates when only period parameters are present. A member label joins
 * period dates with axis or plain labels, and a value label joins dimension axis value labels.
 * Each result trims its parts, joins them with ', ' and gives an empty string when nothing
 * qualifies.
 */
package ru.ixravik.xbrl.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

public class LabelUtils {

    /**
     * A non-null labLabel is returned unchanged, even when empty. Otherwise abstract nodes and
     * entries without a label are skipped.
     */
    public static String calcLabel(List<AspectData> aspectDataList, String labLabel) {
        if(labLabel != null ) return labLabel;
        List<String> labels = new ArrayList<>();
        // добавляем метки только для измерений и элементов
        if(aspectDataList.stream().filter(aspectData -> aspectData.getType() != AspectType.PARAMS_PERIOD)
                .collect(Collectors.toList()).size() == 0 ) {
            // Reached when every entry has type PARAMS_PERIOD, or the list is empty, so the label
            // is built from period dates instead.
            labels.addAll(generateDateParamLabels(aspectDataList));

        } else {
            for (AspectData aspectData : aspectDataList) {

                if ( (aspectData.getType()== AspectType.CONCEPT ||
                        aspectData.getType()==AspectType.DIMENSION)  &&
                        aspectData.getLabel()!=null && !aspectData.isAbstractNode()) {
                    labels.add(aspectData.getLabel());
                }
            }
        }
        if(labels.isEmpty()) return "";

        return labels.stream().map(p -> p.trim()).collect(Collectors.joining(", "));
    }

    public static String calcMemberLabel(List<AspectData> aspectDataList) {
        List<String> labels = new ArrayList<>();
        labels.addAll(generateDateParamLabels(aspectDataList));

        for (AspectData aspectData : aspectDataList) {

            if (aspectData.getType()!= AspectType.CONCEPT &&
                    aspectData.getType()!=AspectType.DIMENSION )
                continue;

            // The axis label takes precedence over the entry's own label, and the own label counts
            // only when it is not blank; a dimension with axis label 'Region' adds 'Region'.
            if (aspectData.getAxisLabel() != null) {
                labels.add(aspectData.getAxisLabel());
            } else if(!StringUtils.isBlank(aspectData.getLabel())) {
                labels.add(aspectData.getLabel());
            }
        }

        if(CollectionUtils.isEmpty(labels)) return "";

        return labels.stream().map(p -> p.trim()).collect(Collectors.joining(", "));
    }

    /**
     * The default period comes first, then one date per tag group in the grouping map's iteration
     * order, which need not match list order; groups without a usable period add nothing.
     */
    private static List<String> generateDateParamLabels(List<AspectData> aspectDataList) {
        List<String> labels = new ArrayList<>();

        PeriodDates defaultPeriodDates = AspectUtils.getDefaultPeriodDates(aspectDataList);
        if (defaultPeriodDates != null) labels.add(defaultPeriodDates.formatDate());

        //обработка специфических данных -тэгов -периодов
        Map<String, List<AspectData>> tagToAsp = aspectDataList.stream().filter(it -> it.getTag()!=null)
                .collect(Collectors.groupingBy(AspectData::getTag));

        for (String tag : tagToAsp.keySet()) {
            PeriodDates paramPeriodDates = AspectUtils.getParamPeriodDates(tagToAsp.get(tag));
            if (paramPeriodDates != null) labels.add(paramPeriodDates.formatDate());
        }
        return labels;
    }

    /**
     * Only dimensions add to the result, and only through their axis value label; concepts and
     * period entries are ignored.
     */
    public static String calcMemberValueLabel(List<AspectData> aspectDataList) {
        List<String> labels = new ArrayList<>();

        for (AspectData aspectData : aspectDataList) {

            if ( aspectData.getType()!=AspectType.DIMENSION || aspectData.getAxisValueLabel()==null)
                continue;

            labels.add(aspectData.getAxisValueLabel());
        }

        if(CollectionUtils.isEmpty(labels)) return "";

        return labels.stream().map(p -> p.trim()).collect(Collectors.joining(", "));
    }


}
