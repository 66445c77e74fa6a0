package ru.ixravik.xbrl.core.xbrl.import_export.enums;

/**
 * Kind of scenario dimension value: xbrldi explicitMember or typedMember.
 */
public enum DimensionType {
    EXPLICIT_MEMBER, // явное присвоение значения измерению
    TYPED_MEMBER; // типизированное значение измерения, задаваемое вложенным элементом

    private DimensionType() {
    }
}
