/*
 * JPA entity for one taxonomy entry point: its version, type and period codes, the XSD path,
 * Russian display texts and a lazy link to its owning Taxonomy.
 */
package ru.ixravik.xbrl.core.model_main;

import com.fasterxml.jackson.annotation.JsonBackReference;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
@Entity
public class TaxonomyEntryPoint {

    @Id
    @GeneratedValue
    private Long id;

    private String entryPointVersion;
    private String nfoType;
    private String reportType;
    private String reportPeriodType;
    private String pathToXsd;
    @Column(length = 4096)
    private String nfoTypeRus;
    private String reportTypeRus;
    @Column(length = 4096)
    private String reportTypeRusSafe;
    private String reportPeriodTypeRus;
    @Column(length = 4096)
    private String reportMsgRus;

    /**
     * Loaded lazily, on first access; the back reference leaves this side out when serialized to
     * JSON, which avoids a loop with the Taxonomy side.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_TAXONOMY_ENTRY_POINT"))
    @JsonBackReference
    private Taxonomy taxonomy;

    /**
     * Prefers the "safe" column: with reportTypeRusSafe null or blank and reportTypeRus "X", this
     * returns "X".
     */
    public String getReportTypeRus() {
        return StringUtils.isBlank(this.reportTypeRusSafe) ? this.reportTypeRus : this.reportTypeRusSafe;
    }

    /**
     * Writes only reportTypeRusSafe, so the value read back by the getter above changes while the
     * reportTypeRus field is left as it was.
     */
    public void setReportTypeRus(String reportTypeRus) {
        this.reportTypeRusSafe = reportTypeRus;
    }
}
