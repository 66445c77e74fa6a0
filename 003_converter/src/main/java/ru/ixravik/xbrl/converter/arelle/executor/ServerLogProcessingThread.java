/*
 * Runs a TCP server that gathers validation log output from socket clients and forwards it as
 * validation events. The constructor binds the port and starts the accept loop at once, and each
 * accepted socket gets its own LogProcessingThread that reads lines into a buffer. Completed
 * chunks, ending at the last "^^^^^" separator, are wrapped in a log element, parsed into
 * ValidationEvent objects and sent one by one to the validation service. All clients share the
 * report, the services, the event counter and saveLock. When accepting fails, downService flushes
 * and closes every client, and the validation run is reset.
 */
package ru.ixravik.xbrl.converter.arelle.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import ru.ixravik.xbrl.converter.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.XbrlValidateServiceImpl;

@Data
class ServerLogProcessingThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(ServerLogProcessingThread.class);

    /**
     * Must match the escaped regex used for splitting in prepareAndParseResponse.
     */
    private final String SEPARATOR = "^^^^^";
    private final String SOCKET_END_SEQUENCE = "###close###";

    private ServerSocket serverSocket;
    private volatile LinkedList<LogProcessingThread> clientsList;
    private volatile XbrlReport xbrlReport;
    private volatile XbrlReportService xbrlReportService;
    private volatile XbrlValidateServiceImpl xbrlValidateService;
    /**
     * Shared by all client threads and incremented only under saveLock, so event numbers are
     * consecutive across clients, starting at 1.
     */
    private volatile int logEntryNumber = 1;
    private long saveTime;
    private long parseTime;
    private final Object saveLock = new Object();

    ServerLogProcessingThread(int serverPort,
                              XbrlReport xbrlReport,
                              XbrlReportService xbrlReportService,
                              XbrlValidateServiceImpl xbrlValidateService) throws IOException {
        clientsList = new LinkedList<>();
        this.xbrlReport = xbrlReport;
        this.serverSocket = new ServerSocket(serverPort);
        this.xbrlReportService = xbrlReportService;
        this.xbrlValidateService = xbrlValidateService;
        this.saveTime = 0;
        this.parseTime = 0;
        // Starting here means accepting begins as soon as the port is bound; if binding fails, the
        // IOException escapes and no thread starts.
        this.start();
    }

    @Override
    public void run() {
        try {
            // The loop only ends through an exception, for example a SocketException once
            // serverSocket is closed.
            while (true){
                Socket socket = serverSocket.accept(); // ждёт подключения клиента
                // Uses the same monitor as downService, so the list is not changed while
                // downService walks it.
                synchronized (this) {
                    this.clientsList.add(new LogProcessingThread(socket));
                }
                log.info("New client socket connected: " + socket);
            }
        } catch (SocketException e){
            try {
                log.info("Down service with SocketException: ", e);
                downService();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (IOException e) {
            try {
                log.error("Down service with IOException: ", e);
                downService();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            log.error("Down service with Exception: ", e);
            try {
                downService();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } finally {
            // Runs on every exit path, after any downService attempt.
            xbrlValidateService.resetValidationRun();
        }
    }

    private synchronized void downService() throws IOException {
        for (LogProcessingThread thread : clientsList) {
            // Sends whatever complete chunks are still buffered before the reader and socket are
            // closed.
            thread.processBuffer();
            thread.closeReader();
            thread.closeSocket();
            if (thread.isAlive()) {
                thread.interrupt();
            }
        }

        if (serverSocket != null && !serverSocket.isClosed())
            serverSocket.close(); // закрываем сервер

        this.interrupt();
    }

    @Data
    class LogProcessingThread extends Thread{

        private volatile Socket socket;
        private volatile BufferedReader in;
        /**
         * Holds text not yet parsed: lines are appended without newlines, so a chunk spread over
         * several lines is joined directly.
         */
        private StringBuilder response;
        /**
         * Loop flag set just before each downThread call, so run stops after the current
         * iteration.
         */
        private boolean isClosed = false;

        synchronized void closeReader() throws IOException {
            if (in != null) {
                in.close();
                this.setIn(null);
            }
        }

        synchronized void closeSocket() throws IOException {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }

        LogProcessingThread(Socket socket) throws IOException {
            this.response = new StringBuilder();
            this.socket = socket;
            this.in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            this.start();
        }

        @Override
        public void run() {
            String line = null;
            while (!isClosed){
                // Local copy because closeReader, called from downService, can set the field to
                // null at any time.
                BufferedReader reader = in;
                if (reader == null) {
                    break;
                }
                try {
                    line = reader.readLine();
                } catch (IOException e){
                    log.error("Thread interrupted with data: " + this.toString());
                    log.error(ExceptionUtils.getStackTrace(e));
                    isClosed = true;
                    downThread();
                    continue;
                }

                // A null line means the peer closed the stream.
                if (line == null) {
                    isClosed = true;
                    downThread();
                    continue;
                }

                if (!StringUtils.isEmpty(line)) {
                    this.response.append(line);
                    processBuffer();
                    // The line holding the end marker is appended and processed first; text after
                    // its last separator stays in the buffer.
                    if (line.contains(SOCKET_END_SEQUENCE)) {
                        isClosed = true;
                        downThread();
                    }
                }
            }
        }

        private synchronized void downThread() {
            try {
                this.closeReader();
                this.closeSocket();
                if (this.isAlive()) {
                    this.interrupt();
                }
                log.info("Socket successfully closed: " + this.socket);
            } catch (IOException e) {
                try {
                    downService();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        synchronized void processBuffer() {
            if (response == null)
                return;

            int lastSeparatorIndex = response.lastIndexOf(SEPARATOR);

            // Returns when there is no separator, and also when the only last separator sits at
            // index 0, leaving the buffer unchanged.
            if (lastSeparatorIndex <=0) {
                return;
            }

            List<ValidationEvent> validationEventList = prepareAndParseResponse(lastSeparatorIndex);
            saveEvents(validationEventList);
        }

        private List<ValidationEvent> prepareAndParseResponse (int lastSeparatorIndex) {
            long startParseEvents = System.currentTimeMillis();
            // Example: with buffer "A^^^^^B^^^^^C", the last separator is at 7, so "A^^^^^B"
            // splits into "A" and "B", which are joined as "AB" and wrapped as
            // "<log>\nAB\n</log>".
            List<String> list = Arrays.asList(response.substring(0, lastSeparatorIndex).split("\\^\\^\\^\\^\\^"));

            String toProcess = list.stream()
                    .filter(x -> !StringUtils.isEmpty(x))
                    .collect(Collectors.joining(""));
            toProcess = "<log>\n" + toProcess + "\n" + "</log>";
            List<ValidationEvent> events = ArelleOutputParser.parseXmlStringValidation(toProcess, xbrlReport);
            // Continuing the example, the text after the separator at 7 starts at index 12, so "C"
            // becomes the new buffer.
            String nextLine = response.substring(lastSeparatorIndex + SEPARATOR.length());
            this.response = new StringBuilder(nextLine);
            // Time is added on each call, giving a running total across chunks.
            parseTime += System.currentTimeMillis() - startParseEvents;
            return events;
        }

        private synchronized void saveEvents(List<ValidationEvent> validationEventList) {
            // The method lock only guards this client thread, and saveLock additionally serializes
            // saving across all clients.
            synchronized (saveLock) {
                long startSavingEvents = System.currentTimeMillis();
                for (ValidationEvent validationEvent : validationEventList) {
                    validationEvent.setNumber(logEntryNumber++);
                    // The message is taken from the parsed args under the key
                    // "args_message_error".
                    validationEvent.setMessage(validationEvent.getArgs().get("args_message_error"));
                    // Checked once per event; after cancelValidateProcess is called, this loop
                    // still fills and sends the event.
                    if (xbrlReportService.isLastActionCanceled()) {
                        xbrlValidateService.cancelValidateProcess();
                    }
                    xbrlValidateService.fillAspectData(xbrlReport.getXbrlPackage().getContextPeriod(), validationEvent);
                    xbrlValidateService.sendValidationEvent(xbrlReport, validationEvent);
                }
                saveTime += System.currentTimeMillis() - startSavingEvents;
            }
        }
    }
}
