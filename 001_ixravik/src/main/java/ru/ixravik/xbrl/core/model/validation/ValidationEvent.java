/*
 * Carries one validation result that Jackson binds from JSON, ignoring unknown properties, while
 * Lombok @Data supplies the accessors. Every @JsonIgnore field is kept out of that binding and is
 * filled only through its setter. getPeriod builds a display period from the nested ref context,
 * and the hand-written toString replaces the Lombok one.
 */
package ru.ixravik.xbrl.core.model.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.arelle.data.output.Ref;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

/**
 * object mapped to JSON from Arelle validation start-xbrl-validation result
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class ValidationEvent {

    private Integer number;
    private String id;
    private String formula;
    private String message;
    private String variable;
    private String index;
    private String conceptQName;
    private String section;
    private String periodStart;
    private String periodStop;
    private String tableHeader;
    private String preHeader;
    private String severity;
    private String type;
    private String href;
    private String roleSystemId;

    /**
     * Информация о контексте элемента. Содержит данные по таксономии.
     */
    private ValidationItemRefContext validationItemRefContext;

    /**
     * Nested events of the same type; the list starts empty, so an event built in code can be
     * appended to without a null check.
     */
    private List<ValidationEvent> itemDescriptionList = new LinkedList<>();

    /**
     * Список явных измерений для элемента arelle/rest/xbrl/{filingId}/facts
     */
    private List<AspectData> aspectDataList = new ArrayList<>();

    /**
     * Список id ролей в таблицах
     */
    private Set<String> tableRoles;

    /**
     * Список ролей на листе данных PP
     */
    private Set<String> presentationDefinitionRoles;


    /* fields set from start-xbrl-validation result */

    // severity
    @JsonIgnore
    private String level;
    /**
     * Like level, these fields are never read from or written to JSON; they stay null until code
     * calls their setters.
     */
    @JsonIgnore
    private String messageCode;
    @JsonIgnore
    private String fileName;
    @JsonIgnore
    private Integer rowNum;
    @JsonIgnore
    private String argsString;
    @JsonIgnore
    private String refsString;

    // list of references to xml document elements related to an error
    @JsonIgnore
    private Ref[] refs;

    // list of message parameters
    @JsonIgnore
    private Map<String, String> args = new HashMap<>();

    @JsonIgnore
    public String getPeriod() {
        // With no context there are no dates, so null is returned before PeriodDates is built.
        if (getValidationItemRefContext() == null) {
            return null;
        }
        String instant = getValidationItemRefContext().getInstant();
        String startDate = getValidationItemRefContext().getStartDate();
        String endDate = getValidationItemRefContext().getEndDate();
        String periodString = null;
        // An instant wins over a range: instant "2020-12-31" gives "2020-12-31", otherwise start
        // "2020-01-01" and end "2020-12-31" give "2020-01-01 - 2020-12-31". If only one range end
        // is set, periodString stays null and is passed on as null.
        if (StringUtils.isNotBlank(instant)) {
            periodString = instant;
        } else if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
            periodString = startDate + " - " + endDate;
        }
        PeriodDates periodDates = new PeriodDates(periodString);

        return periodDates.formatDate();
    }

    @Override
    public String toString() {
        // Lists only the scalar fields: the context, nested events, aspect data, role sets, refs
        // and args are left out, so printing an event does not walk nested events or the context.
        return "ValidationEvent{" +
            "number=" + number +
            ", roleSystemId='" + roleSystemId + '\'' +
            ", message='" + message + '\'' +
            ", id='" + id + '\'' +
            ", formula='" + formula + '\'' +
            ", variable='" + variable + '\'' +
            ", index='" + index + '\'' +
            ", conceptQName='" + conceptQName + '\'' +
            ", section='" + section + '\'' +
            ", periodStart='" + periodStart + '\'' +
            ", periodStop='" + periodStop + '\'' +
            ", tableHeader='" + tableHeader + '\'' +
            ", preHeader='" + preHeader + '\'' +
            ", severity='" + severity + '\'' +
            ", type='" + type + '\'' +
            ", href='" + href + '\'' +
            ", level='" + level + '\'' +
            ", messageCode='" + messageCode + '\'' +
            ", fileName='" + fileName + '\'' +
            ", rowNum=" + rowNum +
            ", argsString='" + argsString + '\'' +
            ", refsString='" + refsString + '\'' +
            '}';
    }
}
