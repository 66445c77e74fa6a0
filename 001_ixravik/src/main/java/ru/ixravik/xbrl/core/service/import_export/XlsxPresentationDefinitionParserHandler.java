/*
 * Callback contract that receives one parsed presentation-definition role together with its aspect
 * cell data and a notification event.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.util.List;

import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;

public interface XlsxPresentationDefinitionParserHandler {
    void process(PresentationDefinitionRole parsedRole, List<AspectCellData> aspectCellDataMap, NotificationEvent notificationEvent);
}
