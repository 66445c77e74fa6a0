/*
 * Packs the configured app log storage into logs.zip and, on a separate executor, checks that the
 * local STOMP over SockJS endpoint answers by echoing a test message. checkStartedWebSocket
 * connects on the server port, subscribes and sends to /topic, and waits for the same text to come
 * back. DefaultStompFrameHandler puts each received payload into the shared blockingQueue field
 * that the loop polls, and the loop replaces that queue and the client on every attempt.
 */
package ru.ixravik.xbrl.core.service;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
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

import ru.ixravik.delta.pped.config.ArelleProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.utils.LogsAcrhive;

@Service
@Slf4j
public class SystemServiceImpl implements SystemService {

    @Value("${server.port}")
    private int port;
    public static final String LOGS_ZIP = "logs.zip";

    private PpedProperties ppedProperties;
    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    private ArelleProperties arelleProperties;
    @Autowired
    public void setArelleProperties(ArelleProperties arelleProperties) {
        this.arelleProperties = arelleProperties;
    }


    /**
     * The inner handler reads this field at each frame, so it writes into the queue of the current
     * attempt.
     */
    BlockingQueue<String> blockingQueue;
    WebSocketStompClient stompClient;
    @Override
    public void archiveLogs(String localFilePath) {
        // The archive path is localFilePath joined with logs.zip.
        String zipFileName = FilenameUtils.concat(localFilePath,LOGS_ZIP);
        String electronLogFile = ppedProperties.getStorage().getAppLogsStorage();
        LogsAcrhive.createArchive(electronLogFile, zipFileName);
    }

    /**
     * Runs on the executor named startChecking when called through the Spring proxy, so the caller
     * does not wait; the outcome is only logged.
     */
    @Async("startChecking")
    public void checkStartedWebSocket() {
        final String WEBSOCKET_URI = "ws://127.0.0.1:" + port + "/ws";
        final String WEBSOCKET_TOPIC = "/topic";
        boolean result = false;
        int counter = 0;
        log.info("Arelle exe ="+arelleProperties.getExePath());
        // At most 7 attempts; each waits 3 s, then up to 1 s to connect and 1 s for the echo, so a
        // failing check ends after roughly 35 s.
        while (!result && counter < 7) {
            blockingQueue = new LinkedBlockingDeque<>();
            stompClient = new WebSocketStompClient(new SockJsClient(
                Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()))));
            StompSession session = null;
            try {
                TimeUnit.SECONDS.sleep(3);
                session = stompClient
                    .connect(WEBSOCKET_URI, new StompSessionHandlerAdapter() {
                    })
                    .get(1, TimeUnit.SECONDS);
                session.subscribe(WEBSOCKET_TOPIC, new DefaultStompFrameHandler());
                String message = "MESSAGE TEST";
                session.send(WEBSOCKET_TOPIC, message.getBytes());
                // poll returns null on timeout, so success needs the echoed text within one
                // second.
                if (message.equals(blockingQueue.poll(1, TimeUnit.SECONDS))) {
                    log.info("Модуль обработки запросов запущен. Порт :" + port);
                    result = true;
                }
            } catch (Exception e) {
                // Any failure, such as a refused connection or a timeout, is logged and followed
                // by the next attempt.
                log.info("Итерация запуска модуля обработки запросов.");
            } finally {
                if (session != null && session.isConnected()) {
                    session.disconnect();
                }
            }
            counter++;
        }
    }
   class DefaultStompFrameHandler implements  StompFrameHandler {
        public Type getPayloadType(StompHeaders headers) {
            // Asks for raw bytes, which handleFrame turns into a String with the platform default
            // charset.
            return byte[].class;
        }
        public void handleFrame(StompHeaders headers, Object payload) {
            blockingQueue.offer(new String((byte[]) payload));
        }
    }

}
