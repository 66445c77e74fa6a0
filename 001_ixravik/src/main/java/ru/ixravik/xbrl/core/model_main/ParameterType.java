/*
 * The kinds of value a parameter can hold: text, a true/false flag, or a whole number.
 */
package ru.ixravik.xbrl.core.model_main;

public enum ParameterType {
    STRING,
    BOOLEAN,
    INTEGER;
}
