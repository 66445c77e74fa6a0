/*
 * Stores one application parameter: an enum name, a string value, and a type saying how to read
 * that value.
 */
package ru.ixravik.xbrl.core.model_main;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметр приложения: имя, значение строкой и тип значения.
 */
@Data
@NoArgsConstructor
@Entity
public class Parameter {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * Saved by constant name, so renaming a constant orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ParameterName name;

    private String value;

    @Enumerated(EnumType.STRING)
    private ParameterType type;

    /**
     * Sets only the name, leaving value and type null until they are filled.
     */
    public Parameter(ParameterName name) {
        this.name = name;
    }
}
