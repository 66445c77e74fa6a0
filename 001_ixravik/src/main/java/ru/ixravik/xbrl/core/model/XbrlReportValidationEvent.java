/*
 * Entity that stores one validation event of a report. Type and severity are copied into their own
 * columns for filtering, and the whole event is kept as JSON text in a LOB. The report link is
 * left out of equality, hashing and printing.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import ru.ixravik.xbrl.core.model.validation.ValidationEvent;

/**
 * Сохранённое событие валидации отчёта: тип и важность для отбора, само событие в JSON.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "xbrlReport")
@EqualsAndHashCode(exclude = "xbrlReport")
@Entity
public class XbrlReportValidationEvent {

    @Id
    @GeneratedValue
    private Long id;

    private String type;

    private String severity;

    @Lob
    private String json;

    /**
     * Название роли события, заполняется при выдаче страницы; not stored.
     */
    @Transient
    private String xbrlRoleNameRus;

    @JsonBackReference
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_VALIDATION_EVENT_REPORT"))
    private XbrlReport xbrlReport;

    /**
     * A new ObjectMapper with default settings serializes the event, and a failure reaches the
     * caller as JsonProcessingException. The report link is not set here and must be set
     * separately before saving.
     */
    public XbrlReportValidationEvent(ValidationEvent validationEvent) throws JsonProcessingException {
        this.type = validationEvent.getType();
        this.severity = validationEvent.getSeverity();
        this.json = new ObjectMapper().writeValueAsString(validationEvent);
    }
}
