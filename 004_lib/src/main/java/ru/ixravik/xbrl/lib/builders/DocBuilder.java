/*
 * Contract for producing a complete DOM Document, reporting failure as ConversionException.
 */
package ru.ixravik.xbrl.lib.builders;

import org.w3c.dom.Document;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;

public interface DocBuilder {

    Document build() throws ConversionException;

}
