/*
 * JPA entity storing one regex per dimension, with the dimension column unique; equals and
 * hashCode compare only the dimension, so two rules for one dimension count as equal whatever
 * their ids.
 */
package ru.ixravik.xbrl.converter.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Data
@ToString
@EqualsAndHashCode(of = "dimension")
@NoArgsConstructor
public class OpenAxisValidationRule {
    @Column(unique = true)
    private String dimension;

    /**
     * The CLOB column lets the pattern exceed an ordinary string column's length.
     */
    @Lob
    @Column(columnDefinition = "CLOB")
    private String regex;

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public OpenAxisValidationRule(String dimension, String regex) {
        this.dimension = dimension;
        this.regex = regex;
    }

    @Id
    @GeneratedValue
    private Long id;
}
