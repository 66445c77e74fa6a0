/*
 * Four kinds of XML content: context, unit, value and footnote.
 */
package ru.ixravik.xbrl.core.model.enums;

public enum XmlContentType {
    CONTEXT,
    UNIT,
    VALUE,
    FOOTNOTE
}
