/*
 * Contract for a handler that receives one PresentationDefinitionRole, the list of AspectCellData
 * belonging to it and a NotificationEvent, and returns nothing.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.util.List;

import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;

public interface XlsxPresentationDefinitionParserHandler {
    void process(PresentationDefinitionRole role, List<AspectCellData> cells, NotificationEvent event);
}
