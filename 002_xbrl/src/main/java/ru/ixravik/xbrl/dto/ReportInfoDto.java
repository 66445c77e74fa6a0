/*
 * Holds a report's descriptive metadata as plain strings. Jackson fills it from JSON through the
 * annotated setters, and the all-arguments constructor fills it directly. Unknown JSON keys are
 * skipped instead of failing deserialization. Lombok generates the getters, toString, and
 * equals/hashCode over all eleven fields, so two instances holding the same strings compare equal.
 * Values, nulls included, are stored as received, with no parsing or checks.
 */
package ru.ixravik.xbrl.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
@EqualsAndHashCode
public class ReportInfoDto {
    @JsonProperty("id")
    private String id;

    @JsonProperty("ogrn")
    private String ogrn;

    @JsonProperty("taxonomyVersion")
    private String taxonomyVersion;

    @JsonProperty("reportType")
    private String reportType;

    @JsonProperty("reportTypeRus")
    private String reportTypeRus;

    @JsonProperty("nfoType")
    private String nfoType;

    @JsonProperty("nfoTypeRus")
    private String nfoTypeRus;

    @JsonProperty("entryPoint")
    private String entryPoint;

    /**
     * Input JSON may use either the capitalised key or the lower-case alias, and both land here.
     * Output uses the capitalised name, so a round trip can change a key's case.
     */
    @JsonProperty("ReportDescription")
    @JsonAlias("reportDescription")
    private String reportDescription;

    /**
     * Kept as raw text, so no date format is enforced and any string is accepted.
     */
    @JsonProperty("Date")
    @JsonAlias("date")
    private String date;

    @JsonProperty("StartDate")
    @JsonAlias("startDate")
    private String startDate;

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("ogrn")
    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    @JsonProperty("taxonomyVersion")
    public void setTaxonomyVersion(String taxonomyVersion) {
        this.taxonomyVersion = taxonomyVersion;
    }

    @JsonProperty("reportType")
    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    @JsonProperty("reportTypeRus")
    public void setReportTypeRus(String reportTypeRus) {
        this.reportTypeRus = reportTypeRus;
    }

    @JsonProperty("nfoType")
    public void setNfoType(String nfoType) {
        this.nfoType = nfoType;
    }

    @JsonProperty("nfoTypeRus")
    public void setNfoTypeRus(String nfoTypeRus) {
        this.nfoTypeRus = nfoTypeRus;
    }

    @JsonProperty("entryPoint")
    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    /**
     * Repeats the field's name and alias so that reading through the setter accepts the same two
     * keys as the field mapping.
     */
    @JsonProperty("ReportDescription")
    @JsonAlias("reportDescription")
    public void setReportDescription(String reportDescription) {
        this.reportDescription = reportDescription;
    }

    @JsonProperty("Date")
    @JsonAlias("date")
    public void setDate(String date) {
        this.date = date;
    }

    @JsonProperty("StartDate")
    @JsonAlias("startDate")
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Jackson builds instances with this no-argument constructor and then calls the setters,
     * because the other constructor carries no creator annotation.
     */
    public ReportInfoDto() {
    }

    public ReportInfoDto(String id, String ogrn, String taxonomyVersion, String reportType, String reportTypeRus, String nfoType, String nfoTypeRus, String entryPoint, String reportDescription, String date, String startDate) {
        this.id = id;
        this.ogrn = ogrn;
        this.taxonomyVersion = taxonomyVersion;
        this.reportType = reportType;
        this.reportTypeRus = reportTypeRus;
        this.nfoType = nfoType;
        this.nfoTypeRus = nfoTypeRus;
        this.entryPoint = entryPoint;
        this.reportDescription = reportDescription;
        this.date = date;
        this.startDate = startDate;
    }
}
