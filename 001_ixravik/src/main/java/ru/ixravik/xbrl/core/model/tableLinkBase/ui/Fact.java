/*
 * Data holder for a fact value and its attributes; Lombok builds accessors, all-field equality and
 * both constructors.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase.ui;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class Fact {
    private String value;
    private boolean disabled;
    /**
     * Boxed types let these stay null.
     */
    private Integer decimals;
    private Integer precision;
    private String unitId;
    private Integer footnoteCount;
}
