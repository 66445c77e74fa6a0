/*
 * Runs a background TCP server that accepts one client connection at a time, hands each socket to
 * a LogProcessingThread, and waits until that worker calls threadComplete() before accepting the
 * next one. Workers pass raw log text to addResponse, which strips separator markers, wraps the
 * remaining text in a log element and parses it into ValidationEvent objects. Each event is then
 * numbered, enriched, sent and counted by role system id. Parse and save durations and the error
 * counts are exposed through getters. The loop stops once validationComplete() is called, after
 * which the validation run is reset and the server socket closed.
 */
package ru.ixravik.xbrl.core.arelle.executor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import ru.ixravik.xbrl.core.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.XbrlValidateService;
import ru.ixravik.xbrl.core.service.XbrlValidateServiceImpl;

class LogProcessingThreadHost extends Thread {

    private static final Logger log = LoggerFactory.getLogger(LogProcessingThreadHost.class);

    private final String SEPARATOR = "^^^^^";

    private ServerSocket serverSocket;

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public Map<String, Integer> getErrStats() {
        return errStats;
    }

    /**
     * Count of saved events per role system id, filled in saveEvents.
     */
    private volatile Map<String, Integer> errStats = new HashMap<>();

    private volatile Map<String, Integer> warningStats = new HashMap<>();



    private volatile LinkedList<LogProcessingThread> clientsList;

    private volatile XbrlReport xbrlReport;

    private volatile XbrlReportService xbrlReportService;

    private volatile XbrlValidateService xbrlValidateService;

    /**
     * Starts at 1 and grows by one per saved event, so numbers run on across all responses from
     * every connection.
     */
    private volatile int logEntryNumber;

    /**
     * Cumulative milliseconds spent saving and parsing, summed over every addResponse call.
     */
    private long saveTime;
    private long parseTime;

    public long getSaveTime() {
        return saveTime;
    }

    public long getParseTime() {
        return parseTime;
    }

    private volatile boolean validated = false;

    /**
     * Starts true so the first pass of run() accepts a connection straight away; it goes false
     * while a worker is active.
     */
    private volatile boolean threadComplete = true;

    /**
     * Binding the port can throw IOException before the thread exists. The thread is started here,
     * so accepting begins as soon as the constructor returns.
     */
    LogProcessingThreadHost(int serverPort, XbrlReport xbrlReport, XbrlReportService xbrlReportService, XbrlValidateServiceImpl xbrlValidateService) throws IOException {
        logEntryNumber =1;
        clientsList = new LinkedList<>();
        this.xbrlReport = xbrlReport;
        serverSocket = new ServerSocket(serverPort);
        this.xbrlReportService = xbrlReportService;
        this.xbrlValidateService = xbrlValidateService;
        saveTime = 0;
        parseTime = 0;
        start();
    }

    @Override
    public void run() {
        try {
            // Only one worker runs at a time: a new socket is accepted only after the previous
            // worker has signalled threadComplete().
            while (!validated) {
                if(threadComplete){
                    Socket socket = serverSocket.accept();
                    LogProcessingThread thread = new LogProcessingThread(socket, this);
                    clientsList.add(thread);
                    threadComplete = false;
                    thread.start();
                    log.info("New client socket connected: " + socket  + "(thread " + thread.getId() + ")");
                }
            }
        } catch(Exception e) {
            // Any failure, such as accept throwing after the socket is closed, shuts down every
            // worker started so far.
            log.error("Down service with " + e.getClass().getName() + ": ", e);
            downService();
        }
        finally {
            // Runs on both normal exit and error, so the validation run is always reset and the
            // port released.
            xbrlValidateService.resetValidationRun();
            closeSocket();
            if (isAlive()) {
                interrupt();
            }
        }
    }

    /**
     * Closes every tracked worker immediately, then the listening socket, so no new client can
     * connect.
     */
    private synchronized void  downService() {
        for (LogProcessingThread thread : clientsList) {
            log.info("Service down : closing thread " + thread.getId());
            thread.shutdownImmediately();
        }
        closeSocket();
        if(isAlive()){
            interrupt();
        }
    }

    private void closeSocket() {
        if (serverSocket!=null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                log.error("Error closing socket", e);
            }
        }
    }




    public synchronized void validationComplete() {
        validated = true;
    }

    public synchronized void threadComplete() {
        threadComplete = true;
    }


    /**
     * Synchronized so responses from concurrent callers are parsed and saved one after another,
     * keeping each response's event numbers contiguous.
     */
    public synchronized void addResponse(StringBuilder response) {
        saveEvents(prepareAndParseResponse(response));
    }

    private List<ValidationEvent> prepareAndParseResponse(StringBuilder response) {

        long startParseEvents = System.currentTimeMillis();
        // Pattern.quote is needed because ^ is a regex metacharacter. For example, "a" + SEPARATOR
        // + SEPARATOR + "b" splits into "a", "", "b"; the empty piece is dropped and the rest is
        // joined with no delimiter into "ab".
        List<String> list = Arrays.asList(response.substring(0).split(Pattern.quote(SEPARATOR)));
        String toProcess = list.stream().filter(x -> !StringUtils.isEmpty(x)).collect(Collectors.joining(""));
        // The wrapper gives the parser a single root element around the concatenated fragments.
        toProcess = "<log>\n" + toProcess + "\n</log>";

        List<ValidationEvent> events = ArelleOutputParser.parseXmlStringValidation(toProcess, xbrlReport);

        parseTime = parseTime + (System.currentTimeMillis() - startParseEvents);

        return events;
    }


    private synchronized void saveEvents(List<ValidationEvent> validationEventList) {
        long startSavingEvents = System.currentTimeMillis();

        for (ValidationEvent validationEvent : validationEventList) {
            validationEvent.setNumber(logEntryNumber++);
            validationEvent.setMessage(validationEvent.getArgs().get("args_message_error"));
            // Checked once per event, so a cancel request is noticed partway through a batch.
            if (xbrlReportService.isLastActionCanceled()) {
                xbrlValidateService.cancelValidateProcess();
            }
            xbrlValidateService.fillAspectData(xbrlReport.getXbrlPackage().getContextPeriod(), validationEvent);
            xbrlValidateService.sendValidationEvent(xbrlReport, validationEvent);
            // Seeding with 0 keeps the compute step from adding to null; the first event with a
            // given role id leaves the count at 1.
            errStats.putIfAbsent(validationEvent.getRoleSystemId(),0);
            errStats.compute(validationEvent.getRoleSystemId(), (k,v) -> v + 1);
        }
        saveTime = saveTime + (System.currentTimeMillis() - startSavingEvents);
    }

}
