/*
 * Builds a duration period for a context: an xbrli:period holding startDate and then endDate,
 * whose text comes from the context's stored start and end dates. It is the duration counterpart
 * of InstantBuilder under the same period strategy.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;

public class DurationBuilder implements PeriodBuilderStrategy {

    @Override
    public Element buildPeriod(Document instance, XbrlContext xbrlContext) {
        Element periodElement;
        periodElement = instance.createElement("xbrli:period");
        Element startDate = instance.createElement("xbrli:startDate");
        startDate.setTextContent(xbrlContext.getDateStart());
        periodElement.appendChild(startDate);
        Element endDate = instance.createElement("xbrli:endDate");
        endDate.setTextContent(xbrlContext.getDateEnd());
        periodElement.appendChild(endDate);
        return periodElement;
    }

}
