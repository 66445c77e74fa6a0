/*
 * JPA entity pairing a dimension with a regex. The dimension column is unique and is the only
 * field used for equality and hashing. The id is generated on persist.
 */
package ru.ixravik.xbrl.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Entity
@NoArgsConstructor
@EqualsAndHashCode(of = "dimension")
public class OpenAxisValidationRule {
    @Column(unique = true)
    private String dimension;
    private String regex;
    @Id
    @GeneratedValue
    private Long id;

    /**
     * Leaves id null so that persistence assigns it.
     */
    public OpenAxisValidationRule(String dimension, String regex) {
        this.dimension = dimension;
        this.regex = regex;
    }
}
