package ru.ixravik.xbrl.core.model;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Концепт таксономии и его тип данных (xsd-тип), как его отдаёт Arelle.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Concept {

    @Id
    private String element;

    private String type;
}
