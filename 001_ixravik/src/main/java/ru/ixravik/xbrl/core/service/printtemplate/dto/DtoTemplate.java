/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these template fields.
 */
package ru.ixravik.xbrl.core.service.printtemplate.dto;

import java.util.Date;

import lombok.Data;

/**
 * Шаблон печатной формы для интерфейса.
 */
@Data
public class DtoTemplate {
    private Long id;
    private Date createDate;
    private String name;
    /**
     * Primitive int, so an unset version reads as 0 rather than null.
     */
    private int version;
    private String entryPoint;
    private String entryPointVersion;
    private String taxonomyVersion;
    private String taxonomyDescriptionVersion;
}
