/*
 * Models one XBRL context as a JPA entity: its period (instant or duration), entity identifier,
 * segment and scenario XML, and a set of dimension members. The dimensions live in a transient
 * list; rebuildDimensions turns that list into a stored string plus two hashes, and equality and
 * hashing rely on those hashes. buildAspectData turns the period and dimensions into an AspectData
 * list and packs it as gzip-compressed JSON bytes. unpackAspectDataList restores that list from
 * the bytes. Periods convert between Date fields, PeriodDates objects and "yyyy-MM-dd" text.
 */
package ru.ixravik.xbrl.core.model.xbrl_content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.utils.GzipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 * The indexes serve lookups by dimension hash combined with an instant date or a start/end pair,
 * with or without period type, and lookups by contextId.
 */
@Entity
@Table(indexes = {@Index(name = "idx_dimensions_hash",
    columnList = "dimensionsHash"),
  @Index(name = "idx_dimensions_hash_instant",
      columnList = "dimensionsHash,instantDate"),
  @Index(name = "idx_dimensions_hash_duration",
      columnList = "dimensionsHash,startDate,endDate"),
  @Index(name = "idx_periodtype_dimensionshash_instant",
      columnList = "periodType,dimensionsHash,instantDate"),
  @Index(name = "idx_periodtype_dimensionshash_duration",
      columnList = "periodType,dimensionsHash,startDate,endDate"),
  @Index(name = "idx_periodtype_instant",
      columnList = "periodType,instantDate"),
  @Index(name = "idx_periodtype_duration",
      columnList = "periodType,startDate,endDate"),
  @Index(name = "idx_xbrlcontext_contextid", columnList = "contextId")}
)
@Data
@NoArgsConstructor
public class XbrlContext {

  private static final Logger log = LoggerFactory.getLogger(XbrlContext.class);

  private static final int ROW_LENGTH = 6;


  // One shared formatter, with the same pattern for printing and parsing, so getPeriod output can
  // be fed back into setPeriod(String).
  private static DateTimeFormatter periodDateFormatter = DateTimeFormat.forPattern(
      "yyyy-MM-dd");

  @EmbeddedId
  private XbrlContextId xbrlContextId = new XbrlContextId();
  @Enumerated(EnumType.STRING)
  private PeriodType periodType;
  private Date instantDate;
  private Date startDate;
  private Date endDate;
  private String identifier;
  private String scheme;
  @Lob
  private String segment;
  @Lob
  private String scenario;
  // Held only in memory and not persisted; the stored form is the dimensions string and hashes
  // derived from it by rebuildDimensions.
  @XmlTransient
  @Transient
  private List<XbrlContextDimension> xbrlContextDimensions = new ArrayList<>();

  // Derived fields; they are stale until rebuildDimensions runs after the dimension list changes.
  @Lob
  private String dimensions;
  private String dimensionsHash;
  private String dimensionsOpenHash;

  // Gzip-compressed JSON of aspectDataList, written by packAspectDataList and read by
  // unpackAspectDataList.
  @Lob
  @JsonIgnore
  @XmlTransient
  private byte[] aspectDataJson;

  @Transient
  private List<AspectData> aspectDataList;

  private Integer expectedOrder;

  public XbrlContext(XbrlContext that) {
    // The copy gets a fresh context id ("a" followed by a random UUID) in the same report, so it
    // is a distinct row. The transient dimension and aspect lists are not copied. The aspect byte
    // array reference is shared with the source.
    this.xbrlContextId = new XbrlContextId("a" + UUID.randomUUID().toString(),
        that.getXbrlContextId().getXbrlReportId());
    this.periodType = that.periodType;
    this.instantDate = that.instantDate;
    this.startDate = that.startDate;
    this.endDate = that.endDate;
    this.identifier = that.identifier;
    this.scheme = that.scheme;
    this.segment = that.segment;
    this.scenario = that.scenario;
    this.dimensions = that.dimensions;
    this.dimensionsHash = that.dimensionsHash;
    this.dimensionsOpenHash = that.dimensionsOpenHash;
    this.aspectDataJson = that.aspectDataJson;
    this.setExpectedOrder(that.getExpectedOrder());
  }

  public XbrlContext(XbrlContext that, PeriodDates newPeriodDates) {
    // setPeriod(PeriodDates) writes only the date fields, so the copy keeps the source's
    // periodType.
    this(that);
    this.setPeriod(newPeriodDates);
  }

  public void unpackAspectDataList() {
    try {
      // Requires aspectDataJson to hold packed data. Any IOException is logged with its stack
      // trace and rethrown unchecked.
      String json = GzipUtils.decompressString(aspectDataJson);
      ObjectMapper objectMapper = new ObjectMapper();
      List<AspectData> aspectDataList = objectMapper.readValue(
          new StringReader(json),
          new TypeReference<List<AspectData>>() {
          });
      this.setAspectDataList(aspectDataList);
    } catch (IOException e) {
      log.error(ExceptionUtils.getStackTrace(e));
      throw new RuntimeException("Unpack value aspectData error");
    }
  }

  public void packAspectDataList() {
    ObjectMapper objectMapper = new ObjectMapper();
    String json = null;
    try {
      // Serialises the current list, including the period aspect that buildAspectData places
      // first, and replaces the stored bytes.
      json = objectMapper.writeValueAsString(
          this.getAspectDataList());
      this.setAspectDataJson(
          GzipUtils.compressString(json));
    } catch (IOException e) {
      log.error(ExceptionUtils.getStackTrace(e));
      throw new RuntimeException("Unpack value aspectData error");
    }
  }

  public void rebuildDimensions(Set<String> explicitAspectNodeSet) {
    // All three derived fields come from the same transient list. explicitAspectNodeSet affects
    // only the open hash.
    this.dimensions = XbrlContextDimension.dimensionsToString(
        this.xbrlContextDimensions);
    this.dimensionsHash = XbrlContextDimension.dimensionToHash(
        this.xbrlContextDimensions);
    this.dimensionsOpenHash = XbrlContextDimension.dimensionsOpenToHash(
        this.xbrlContextDimensions, explicitAspectNodeSet);
  }
  
  @Transient
  public String getPeriod() {
    if (periodType == null) {
      return null;
    }

    // Instant prints one date. Any other type prints "start, end", the same comma form
    // setPeriod(String) splits back into two dates.
    if (periodType.equals(PeriodType.INSTANT)) {
      return periodDateFormatter.print(instantDate.getTime());
    } else {
      return periodDateFormatter.print(startDate.getTime()) + ", " + periodDateFormatter.print(
          endDate.getTime());
    }
  }

  @Transient
  public void setPeriod(String periodStr) throws XbrlImportException {
    // Blank input leaves every period field unchanged.
    if (!StringUtils.isBlank(periodStr)) {
      if (periodStr.contains(",")) {
        // The split allows spaces around the comma: "A , B" gives parts "A" and "B". Only the
        // first two parts are read, and the type becomes DURATION.
        String[] splitted = periodStr.split("\\s*,\\s*");
        startDate = parseDate(splitted[0]);
        endDate = parseDate(splitted[1]);
        periodType = PeriodType.DURATION;
      } else {
        instantDate = parseDate(periodStr);
        periodType = PeriodType.INSTANT;
      }
    }
  }

  public Date parseDate(String stringDate) throws XbrlImportException {
    if (StringUtils.isBlank(stringDate)) {
      return null;
    }
    // Joda throws IllegalArgumentException for text that does not match yyyy-MM-dd.
    DateTime dt = periodDateFormatter.parseDateTime(stringDate);
    return dt.toDate();
  }

  @Transient
  public PeriodDates getPeriodDates() {
    // periodType must already be INSTANT or DURATION; any other value raises
    // IllegalArgumentException.
    if (periodType.equals(PeriodType.INSTANT)) {
      return PeriodDates.buildInstant(instantDate);
    } else if (periodType.equals(PeriodType.DURATION)) {
      return PeriodDates.buildDuration(startDate, endDate);
    } else {
      throw new IllegalArgumentException(
          "Unsupported periodType: " + periodType);
    }
  }


  public void buildAspectData() {
    // The period aspect always comes first, followed by one aspect per dimension in list order.
    AspectData periodAspect = new AspectData();
    periodAspect.setAspect("period");
    periodAspect.setAspectValue(this.getPeriodDates().formatDate());
    periodAspect.setType(AspectType.PERIOD);
    periodAspect.setConceptPeriodType(getPeriodType());

    aspectDataList = new ArrayList<>();
    aspectDataList.add(periodAspect);

    this.xbrlContextDimensions.forEach(
        xbrlContextDimension -> {
          AspectData dimAspect = new AspectData();

          dimAspect.setAspect(xbrlContextDimension.getDimension());
          DimensionType dimensionType = xbrlContextDimension.getDimensionType();
          // A typed member takes its domain value and an explicit member takes its member name.
          // Any other dimension type leaves aspectValue unset.
          if (dimensionType.equals(
              DimensionType.TYPED_MEMBER)) {
            dimAspect.setAspectValue(
                xbrlContextDimension.getDomainValue());
          } else if (dimensionType.equals(
              DimensionType.EXPLICIT_MEMBER)) {
            dimAspect.setAspectValue(
                xbrlContextDimension.getMember());
          }

          dimAspect.setType(AspectType.DIMENSION);
          dimAspect.setDomain(
              xbrlContextDimension.getDomain());
          dimAspect.setDimensionType(dimensionType);
          dimAspect.setLabel(xbrlContextDimension.getLabel());

          aspectDataList.add(dimAspect);
        }
    );
    // Packing here keeps aspectDataJson in step with the freshly built list.
    packAspectDataList();
  }

  /**
   * Метод возвращает true, если в текущем контексте имеется измерение с типизированным значением, но
   * само значение равно пустой строке
   */
  public boolean hasEmptyDomainMember() {
    // StringUtils.isBlank also counts null and whitespace-only values as empty.
    return this.xbrlContextDimensions.stream()
        .filter(d -> d.getDimensionType()
            .equals(DimensionType.TYPED_MEMBER))
        .anyMatch(d -> StringUtils.isBlank(d.getDomainValue()));
  }


  public void setPeriod(PeriodDates periodDates) {
    // Only the dates matching the given type are written; periodType itself is not changed here.
    if (periodDates.getPeriodType() == PeriodType.DURATION) {
      setStartDate(periodDates.getStartDate());
      setEndDate(periodDates.getEndDate());
    } else if (periodDates.getPeriodType() == PeriodType.INSTANT) {
      setInstantDate(
          periodDates.getInstantDate());
    }
  }

  @JsonIgnore
  public Set<String> getDimensionsSet() {
    // Reads the stored dimensions string, not the transient list, so it reflects the last rebuild
    // or copy. Repeated dimension names collapse into one entry.
    return XbrlContextDimension.dimensionsFromString(
        this.getDimensions())
        .stream()
        .map(d -> d.getDimension())
        .collect(Collectors.toSet());
  }

  @JsonIgnore
  public String buildPeriodAndDimensionsHash() {
    // Gives the formatted period, then ";", then the dimension hash. String concatenation turns a
    // null hash into the text "null".
    return getPeriodDates().formatDate() +
        ";" +
        dimensionsHash;
  }

  @JsonIgnore
  public String getXbrlContextIdContextId() {
    // Returns null instead of failing when no id is set.
    return xbrlContextId != null ? xbrlContextId.getContextId() : null;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    XbrlContext that = (XbrlContext) o;

    // Only the id and the two dimension hashes take part in equality. Period, identifier and
    // aspect data are ignored, matching hashCode.
    if (!xbrlContextId.equals(that.xbrlContextId)) {
      return false;
    }
    if (dimensionsHash != null ? !dimensionsHash.equals(that.dimensionsHash)
        : that.dimensionsHash != null) {
      return false;
    }
    return dimensionsOpenHash != null ? dimensionsOpenHash.equals(
        that.dimensionsOpenHash) : that.dimensionsOpenHash == null;
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier fold over the same three fields equals compares; a null hash
    // contributes 0.
    int result = xbrlContextId.hashCode();
    result = 31 * result + (dimensionsHash != null ? dimensionsHash.hashCode() : 0);
    result = 31 * result + (dimensionsOpenHash != null ? dimensionsOpenHash.hashCode() : 0);
    return result;
  }
}
