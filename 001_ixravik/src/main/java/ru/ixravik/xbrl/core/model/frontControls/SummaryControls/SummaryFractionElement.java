/*
 * Names the three roles a variable plays in a summary fraction expression.
 */
package ru.ixravik.xbrl.core.model.frontControls.SummaryControls;

public enum SummaryFractionElement {
    WholePart,
    Numerator,
    Denominator

}
