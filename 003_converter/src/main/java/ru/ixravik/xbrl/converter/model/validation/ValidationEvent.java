/*
 * Holds one validation message as a Jackson-mapped bean whose accessors Lombok generates. Unknown
 * JSON properties are skipped on reading, and the @JsonIgnore fields stay out of JSON in both
 * directions. Nested events can sit in itemDescriptionList, and getPeriod turns the attached
 * context's dates into one display string.
 */
package ru.ixravik.xbrl.converter.model.validation;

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

import ru.ixravik.xbrl.converter.arelle.data.output.Ref;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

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

  private ValidationItemRefContext validationItemRefContext;

  /**
   * Starts as an empty list, so a freshly built event has no null list here; aspectDataList and
   * args start empty the same way.
   */
  private List<ValidationEvent> itemDescriptionList = new LinkedList<>();

  private List<AspectData> aspectDataList = new ArrayList<>();

  private Set<String> tableRoles;

  private Set<String> presentationDefinitionRoles;

  @JsonIgnore
  private String level;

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

  @JsonIgnore
  private Ref[] refs;

  @JsonIgnore
  private Map<String, String> args = new HashMap<>();

  /**
   * Formats the context period: the instant if present, otherwise "start - end".
   */
  @JsonIgnore
  public String getPeriod() {
    // Without a context there is no period, so null is returned before any PeriodDates is built.
    if (getValidationItemRefContext() == null) {
      return null;
    }

    String instant = getValidationItemRefContext().getInstant();
    String startDate = getValidationItemRefContext().getStartDate();
    String endDate = getValidationItemRefContext().getEndDate();
    // An instant wins over a range, and a range needs both ends: start A with end B gives "A - B",
    // while only one end leaves periodString null when it reaches PeriodDates.
    String periodString = null;
    if (StringUtils.isNotBlank(instant)) {
      periodString = instant;
    } else if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
      periodString = startDate + " - " + endDate;
    }

    PeriodDates periodDates = new PeriodDates(periodString);
    return periodDates.formatDate();
  }

}
