/*
 * Sends a notification event to a STOMP destination chosen from the implementation's
 * StompDestination enum.
 */
package ru.ixravik.xbrl.core.service.event;

import ru.ixravik.xbrl.core.model.event.NotificationEvent;

public interface NotificationEventService {
    void sendStompMessage(NotificationEventServiceImpl.StompDestination stompDestination, NotificationEvent notificationEvent);
}
