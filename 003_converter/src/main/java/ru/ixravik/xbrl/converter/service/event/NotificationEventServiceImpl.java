/*
 * Pushes notification events to STOMP topics through Spring's SimpMessagingTemplate. Callers pick
 * a destination from the nested StompDestination enum. sendStompMessage then converts the event
 * with the template's message converter and sends it to that topic path for subscribed clients.
 */
package ru.ixravik.xbrl.converter.service.event;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.model.event.NotificationEvent;

@Service
public class NotificationEventServiceImpl implements NotificationEventService {

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Fixed set of topic paths grouped by prefix: general operations sit directly under /topic,
     * test-run progress under /topic/testing, and form timings and counts under /topic/form.
     * Clients must subscribe to exactly these strings to receive the matching events.
     */
    public enum StompDestination {
        EXPORT("/topic/export"),
        IMPORT("/topic/import"),
        CREATE("/topic/create"),
        OPEN("/topic/open"),
        CANCEL("/topic/cancel"),
        SAVE("/topic/save"),
        TAXONOMY("/topic/taxonomy"),
        TESTING("/topic/testing"),
        TESTING_TOTAL_REPORTS("/topic/testing/totalReports"),
        TESTING_COUNT_SUITABLE_REPORTS("/topic/testing/countSuitableReports"),
        TESTING_COUNT_SUCCESSFULLY_PROCESSED_REPORTS("/topic/testing/countSuccessfullyProcessedReports"),
        TESTING_COUNT_LEFT_REPORTS("/topic/testing/countLeftReports"),
        TESTING_COUNT_ERROR_REPORTS("/topic/testing/countErrorReports"),
        TESTING_COUNT_PROCESSING_REPORT("/topic/testing/countProcessingReport"),
        TESTING_REPORT_NAME("/topic/testing/reportName"),
        TESTING_TEST_NAME("/topic/testing/testName"),
        TESTING_PROCESSING_STATUS("/topic/testing/processingStatus"),
        TESTING_START("/topic/testing/start"),
        TESTING_CREATING_TIME("/topic/testing/creatingTime"),
        TESTING_UPLOAD_TIME("/topic/testing/uploadTime"),
        TESTING_VALIDATE_TIME("/topic/testing/validateTime"),
        TESTING_LOG_TIME("/topic/testing/logTime"),
        TESTING_BUILD_UI_TIME("/topic/testing/buildUiTime"),
        TESTING_END("/topic/testing/end"),
        TESTING_SHOW_PROGRESS_DIALOG("/topic/testing/showTestingProgressDialog"),
        FORM_SECONDS("/topic/form/formSeconds"),
        FORM_TOTAL_ARELLE("/topic/form/totalArelle"),
        FORM_TOTAL_XWAND("/topic/form/totalXWand"),
        FORM_STATUS("/topic/form/formStatus"),
        FORM_FORM_START("/topic/form/formStart"),
        FORM_FORM_END("/topic/form/formEnd");

        /**
         * Holds the literal path handed to the broker. Adding a topic means adding a constant here
         * along with the matching client subscription.
         */
        private final String destination;

        StompDestination(String destination) {
            this.destination = destination;
        }

        public String getDestination() {
            return destination;
        }
    }

    /**
     * The event is sent as the payload with no extra headers. Taking the enum rather than a string
     * limits sends to the listed paths.
     */
    @Override
    public void sendStompMessage(StompDestination stompDestination, NotificationEvent notificationEvent) {
        simpMessagingTemplate.convertAndSend(stompDestination.getDestination(), notificationEvent);
    }
}
