/*
 * Plain checked exception with no HTTP status annotation and no message constructor.
 */
package ru.ixravik.xbrl.converter.exception;

public class IncorrectXAxisException extends Exception {
}
