/*
 * Holds one log entry of a conversion process: when it happened, its status, a short and a full
 * message, and the process it belongs to. toResponse maps the entry into the response object.
 */
package ru.ixravik.xbrl.core.model.interaction;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Запись журнала процесса преобразования. The id is assigned by ImportProcessInfoServiceImpl.
 */
@Data
@ToString(exclude = "process")
@EqualsAndHashCode(exclude = "process")
@Entity
@Table(name = "process_info")
public class ImportProcessInfo {

    /**
     * The id has no generator, so it must be set before the entry is saved.
     */
    @Id
    private Long id;

    private LocalDateTime eventDateTime;

    /**
     * Stored by constant name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private AuditUnitStatus status;

    private String shortMessage;

    @Lob
    private String message;

    @ManyToOne
    private ImportProcess process;

    public IntegrationServiceResponse toResponse() {
        // The arguments follow the constructor's order: status, short message, full message, then
        // time.
        return new IntegrationServiceResponse(status, shortMessage, message, eventDateTime);
    }
}
