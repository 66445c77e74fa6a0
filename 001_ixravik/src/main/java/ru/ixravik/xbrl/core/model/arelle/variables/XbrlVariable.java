package ru.ixravik.xbrl.core.model.arelle.variables;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import lombok.Data;

/**
 * Переменная формулы XBRL из вывода Arelle (formulae): имя, выражение, метка и признак
 * bindAsSequence. Идентификатор и таблицу задают наследники.
 */
@Data
@MappedSuperclass
public abstract class XbrlVariable {

    @Column
    private String name;

    @Lob
    private String expression;

    @Column(length = 4096)
    private String label;

    // Null, пока в выводе Arelle нет непустого bindAsSequence.
    @Column
    private Boolean bindAsSequence;

}
