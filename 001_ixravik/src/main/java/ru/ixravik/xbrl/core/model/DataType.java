package ru.ixravik.xbrl.core.model;

/**
 * Reordering these constants changes their ordinal values and compareTo order.
 */
public enum DataType {
    MONETARY, // денежные величины
    SHARES, // акции
    DECIMALS, // дроби
    INTEGER, // целочисленные
    OTHER; // другие
}
