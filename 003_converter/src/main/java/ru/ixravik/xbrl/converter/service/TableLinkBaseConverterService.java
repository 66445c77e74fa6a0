/*
 * Declares one operation, createXYLevels, taking a TLBUiModel and returning nothing.
 */
package ru.ixravik.xbrl.converter.service;

import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;

public interface TableLinkBaseConverterService {
    void createXYLevels(TLBUiModel tlbUiModel);
}
