/*
 * Adds a generated Long identifier to the inherited variable fields, annotated for the
 * XbrlGeneralVariable table.
 */
package ru.ixravik.xbrl.core.model.arelle.variables;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Общая переменная XBRL
 */
@Table(name = "XbrlGeneralVariable")
public class XbrlGeneralVariable extends XbrlVariable{

    @Id
    @GeneratedValue
    private Long id;

}
