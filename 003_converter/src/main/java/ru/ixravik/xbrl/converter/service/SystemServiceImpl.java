/*
 * Packs the configured Electron app log file into logs.zip inside a given directory. It also
 * checks that the application's own STOMP-over-SockJS endpoint on localhost answers, running on
 * the executor named "startChecking". The check sends a test message to /topic and waits for it to
 * come back through a subscription. The inner frame handler pushes each received payload into the
 * blockingQueue field, which the retry loop then polls.
 */
package ru.ixravik.xbrl.converter.service;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.utils.LogsAcrhive;

@Service
public class SystemServiceImpl implements SystemService {
    private static final Logger log = LoggerFactory.getLogger(SystemServiceImpl.class);
    @Value("${server.port}")
    private int port;

    public static final String LOGS_ZIP = "logs.zip";

    @Autowired
    private ConfigProperties configProperties;


    @Override
    public void archiveLogs(String localFilePath) {
        // FilenameUtils.concat joins directory and name, so "/tmp/out" gives "/tmp/out/logs.zip".
        String zipFileName = FilenameUtils.concat(localFilePath, LOGS_ZIP);
        String electronLogFile = configProperties.getElectronappLogFileName();
        LogsAcrhive.createArchive(electronLogFile, zipFileName);
    }

    /**
     * Replaced with a fresh queue on each attempt, so a message left over from an earlier attempt
     * cannot count as success.
     */
    BlockingQueue<String> blockingQueue;
    WebSocketStompClient stompClient;

    @Async("startChecking")
    public void checkStartedWebSocket() {
        String WEBSOCKET_URI = "ws://127.0.0.1:" + port + "/ws";
        String WEBSOCKET_TOPIC = "/topic";
        boolean result = false;
        int counter = 0;
        // Each attempt sleeps three seconds first, so seven failed attempts spend at least 21
        // seconds before the error is logged.
        while(!result && counter < 7) {
            blockingQueue = new LinkedBlockingDeque<>();
            stompClient = new WebSocketStompClient(new SockJsClient(Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()))));
            StompSession session = null;
            try {
                // The pause comes before connecting, giving the server time to start listening on
                // the port.
                TimeUnit.SECONDS.sleep(3);
                // If the connect does not finish within one second, the exception lands in the
                // generic catch and the attempt counts as failed.
                session = stompClient
                        .connect(WEBSOCKET_URI, new StompSessionHandlerAdapter() {
                        })
                        .get(1, TimeUnit.SECONDS);
        
                session.subscribe(WEBSOCKET_TOPIC, new DefaultStompFrameHandler());
        
                String message = "MESSAGE TEST";
                session.send(WEBSOCKET_TOPIC, message.getBytes());
        
                // poll returns null when nothing arrives within one second, so the comparison
                // fails and the loop retries.
                if (message.equals(blockingQueue.poll(1, TimeUnit.SECONDS))) {
                    log.info("Модуль обработки запросов запущен.");
                    result = true;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying; result stays false, so the
                // failure is still logged.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.warn("Итерация запуска модуля обработки запросов.", e);
            } finally {
                if (session != null && session.isConnected()) {
                    session.disconnect();
                }
                stompClient.stop();
            }
            counter++;
        }
        if (!result) {
            log.error("Модуль обработки запросов не запущен.");
        }
    }

    /**
     * Non-static inner class, so it reads whichever queue the current attempt assigned.
     */
    class DefaultStompFrameHandler implements StompFrameHandler {
        @Override
        public Type getPayloadType(StompHeaders stompHeaders) {
            return byte[].class;
        }
    
        @Override
        public void handleFrame(StompHeaders stompHeaders, Object payload) {
            // Decodes with the platform default charset, matching the getBytes call on the sending
            // side.
            blockingQueue.offer(new String((byte[]) payload));
        }
    }
}
