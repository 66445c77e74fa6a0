/*
 * Lists the data type categories used by the model, with OTHER for anything not named separately.
 */
package ru.ixravik.xbrl.converter.model;

public enum DataType {
    MONETARY,
    SHARES,
    DECIMALS,
    INTEGER,
    OTHER,
    ENUM2
}
