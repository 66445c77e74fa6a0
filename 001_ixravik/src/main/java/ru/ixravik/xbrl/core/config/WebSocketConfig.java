/*
 * Sets up STOMP messaging for the UI. Clients connect to the /ws endpoint, with SockJS as the
 * fallback transport, and the in-memory broker relays messages for destinations under /topic to
 * all subscribed clients.
 */
package ru.ixravik.xbrl.core.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over SockJS on /ws; the in-memory broker delivers the /topic destinations to the UI.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/ws").withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker keeps subscriptions in memory only, so they are lost on restart and
        // are not shared between instances.
        registry.enableSimpleBroker("/topic");
    }
}
