/*
 * Builds an instant period: an xbrli:period with a single xbrli:instant child whose text is the
 * context's instant date, unlike the start and end pair from DurationBuilder.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;

public class InstantBuilder implements PeriodBuilderStrategy {

    @Override
    public Element buildPeriod(Document instance, XbrlContext xbrlContext) {
        Element periodElement = instance.createElement("xbrli:period");
        Element instant = instance.createElement("xbrli:instant");
        instant.setTextContent(xbrlContext.getDateInstant());
        periodElement.appendChild(instant);
        return periodElement;
    }

}
