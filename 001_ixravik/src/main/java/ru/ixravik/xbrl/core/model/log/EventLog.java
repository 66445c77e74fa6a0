/*
 * Persists one event-log record, tagged by EventLogType as an XLSX, XML or CSV import or an XBRL
 * comparison. It holds a message plus the place it refers to: role, address, period, concept and a
 * dimensions string, along with current and compared values and the report id. Transient fields
 * carry display labels, role sets and the aspect list, none of which are stored. buildAspectData
 * turns the stored period, dimensions and concept into an ordered AspectData list kept only in
 * memory.
 */
package ru.ixravik.xbrl.core.model.log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

@Entity
@Table(indexes = @Index(name = "idx_event_log_type", columnList = "eventLogType"))
@Getter
@Setter
@EqualsAndHashCode
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
public class EventLog {

    private static final Logger log = LoggerFactory.getLogger(EventLog.class);

    @Id
    @GeneratedValue
    private Long id;
    private Date created;
    @Enumerated(EnumType.STRING)
    private EventLogType eventLogType;
    @Column(length = 8092)
    private String message;
    @Column(length = 1024)
    private String role;
    @Column(length = 1024)
    private String address;
    private String period;
    @Column(length = 4096)
    private String concept;
    /**
     * Not persisted, so this is null on any entity loaded from the database until something sets
     * it.
     */
    @Transient
    private String conceptLabel;
    @Lob
    private String dimensions;
    @Transient
    private String dimensionsLabel;
    /**
     * Raw bytes stored as a LOB but kept out of JSON and XML output; buildAspectData does not read
     * them.
     */
    @Lob
    @JsonIgnore
    @XmlTransient
    private byte[] aspectDataJson;
    @Transient
    private List<AspectData> aspectDataList;
    @Column(length = 4096)
    private String currentValue;
    @Column(length = 4096)
    private String compareValue;
    private Long xbrlReportId;
    @Transient
    private Set<String> tableRoles;
    @Transient
    private Set<String> presentationDefinitionRoles;

    /**
     * Records which kind of CSV file the entry concerns, stored by its name like eventLogType.
     */
    @Enumerated(EnumType.STRING)
    private EventLogCsvFileType EventLogCsvFileType;

    /**
     * Replaces aspectDataList on each call, so it reflects only the period, dimensions and concept
     * set at that moment; the order is always period, then each parsed dimension, then concept.
     * Example: with blank dimensions the result has two entries, period then concept.
     */
    public void buildAspectData() {
        aspectDataList = new ArrayList<>();

        // Added even when period is null, in which case it carries a null value.
        AspectData periodAspect = new AspectData();
        periodAspect.setAspect("period");
        periodAspect.setAspectValue(period);
        periodAspect.setType(AspectType.PERIOD);
        aspectDataList.add(periodAspect);

        // Null, empty or whitespace-only dimensions skip parsing, so no dimension aspects are
        // added.
        if (StringUtils.isNotBlank(dimensions)) {
            List<XbrlContextDimension> xbrlContextDimensions = XbrlContextDimension.dimensionsFromString(dimensions);
            List<AspectData> dimensionsAspects = xbrlContextDimensions.stream()
                    .map(d -> d.toAspectData())
                    .collect(Collectors.toList());
            aspectDataList.addAll(dimensionsAspects);
        }

        AspectData conceptAspect = new AspectData();
        conceptAspect.setAspect("concept");
        conceptAspect.setAspectValue(concept);
        conceptAspect.setType(AspectType.CONCEPT);
        aspectDataList.add(conceptAspect);
    }

    public enum EventLogType {
        IMPORT_XLSX, IMPORT_XML, IMPORT_CSV, COMPARE_XBRL
    }

    public enum EventLogCsvFileType {
        VALUES, CONTEXT, UNIT, FOOTNOTE
    }

}
