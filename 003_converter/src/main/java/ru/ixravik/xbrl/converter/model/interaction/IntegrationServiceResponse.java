/*
 * Bean carrying a status, two message texts and an event timestamp, serializable both by Java and
 * by Jackson, with explicit converters for the timestamp.
 */
package ru.ixravik.xbrl.converter.model.interaction;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok adds accessors, equals/hashCode, toString and both constructors; the all-args one takes
 * fields in declaration order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IntegrationServiceResponse implements Serializable{
    private static final long serialVersionUID = 8457214280702458413L;
    
    private AuditUnitStatus status;
    private String message;
    private String fullMessage;
    /**
     * Explicit JSR-310 converters work even without a registered JavaTimeModule.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private LocalDateTime eventDateTime;
    
}
