/*
 * Declares a YLevel subclass that adds no fields or methods, differing only by type.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase.ui;

public class YLevelRollup extends YLevel {
}
