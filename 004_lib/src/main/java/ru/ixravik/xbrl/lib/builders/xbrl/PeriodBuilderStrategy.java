/*
 * Strategy that creates a context's period element inside the given document.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;

public interface PeriodBuilderStrategy {
    Element  buildPeriod(Document instance, XbrlContext xbrlContext);
}
