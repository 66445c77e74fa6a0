/*
 * Runs an external command built from a commons-exec CommandLine, waits for it to exit and turns
 * its exit code into a return value or an exception. Any previously stored process is destroyed
 * first, and the start step and killCurrentArelleProcess both lock obj while the started process
 * sits in a static AtomicReference. When "--logOverSocket" is among the arguments it is stripped,
 * and if "--formula run" also appears, a ServerLogProcessingThread is built on the configured log
 * socket port for the last package's report. After exit that thread's socket is closed and the
 * thread joined. Output and error streams are sent to a file named NUL.
 */
package ru.ixravik.xbrl.converter.arelle.executor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.exec.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.converter.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.EngineAuthorizeException;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.XbrlValidateServiceImpl;

@Service
public class ArelleExecutor {

    private static final Logger log = LoggerFactory.getLogger(ArelleExecutor.class);

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private XbrlValidateServiceImpl xbrlValidateService;

    @Autowired
    private ConfigProperties configProperties;

    private static String COMMAND_ARG_DELIMITER = " ";

    /**
     * Static, so every instance shares it; it keeps the last started process even after that
     * process has exited.
     */
    private static AtomicReference<Process> processReference = new AtomicReference<>();
    /**
     * Lock shared by the start block and killCurrentArelleProcess, so a kill sees either the
     * previous process or the newly stored one, never a started but unstored process.
     */
    private Object obj = new Object();

    /**
     * Publishes to the "/topic/validation-event" destination and hands back the same event.
     */
    private ValidationEvent sendEvent(ValidationEvent validationEvent) {
        simpMessagingTemplate.convertAndSend("/topic/validation-event", validationEvent);
        return validationEvent;
    }

    public int commandExecute(CommandLine commandLine) throws CancelledException, EngineAuthorizeException {
        ServerLogProcessingThread server = null;
        try {
            //Kill the previously started process, if any
            killCurrentArelleProcess();

            long exchangeProcessStart;
            Process process;
            synchronized (obj) {
                List<String> cmd = new ArrayList<>();

                cmd.add(commandLine.getExecutable());
                cmd.addAll(Arrays.asList(commandLine.getArguments()));

                // Size before filtering; it changes only when "--logOverSocket" occurred, once or
                // more, and that difference acts as the socket-logging flag.
                int lastCmdLineSize = cmd.size();

                cmd = cmd.stream().filter(x -> !x.equals("--logOverSocket")).collect(Collectors.toList());

                ProcessBuilder pb = new ProcessBuilder(cmd);

                //Disable printing output
                pb.redirectOutput(new File("NUL"));
                pb.redirectError(new File("NUL"));

                log.info("Execute command: " + String.join(COMMAND_ARG_DELIMITER, cmd));

                try {
                    // Example: arguments [..., "--logOverSocket", "--formula", "run"] shrink the
                    // list by one, the loop finds "--formula" followed by "run", and a server
                    // thread is created; the i + 1 bound guards a trailing "--formula".
                    if (lastCmdLineSize != cmd.size()) {
                        for (int i = 0; i < cmd.size(); i++) {
                            if (cmd.get(i).equals("--formula") && i + 1 < cmd.size() && cmd.get(i + 1).equals("run")) {
                                server = new ServerLogProcessingThread(configProperties.getLogSocketPort(),
                                        xbrlPackageService.findLastPackage().getXbrlReport(), xbrlReportService, xbrlValidateService);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    log.warn("Arelle process IOException " + e);
                    throw new CancelledException();
                }

                // Timing starts just before start(), so the logged exchange time covers the
                // process run until waitFor returns.
                exchangeProcessStart = System.currentTimeMillis();

                process = pb.start();
                processReference.set(process);
            }

            // Waiting happens outside the lock, so killCurrentArelleProcess can take obj and
            // destroy the process while this thread blocks here.
            int errCode = process.waitFor();
            log.info("Exchange Data Time: " + (System.currentTimeMillis() - exchangeProcessStart) + " ms");

            // Closing the server socket precedes join so the socket thread can finish; an already
            // closed socket skips this step.
            if (server != null && !server.getServerSocket().isClosed()) {
                long startFinishingSocketThread = System.currentTimeMillis();

                server.getServerSocket().close();
                server.join();

                log.info("Socket Thread Time Finished in " + (System.currentTimeMillis() - startFinishingSocketThread) + " ms");

                log.info("Parse Time: " + server.getParseTime() + " ms");
                log.info("Save Time: " + server.getSaveTime() + " ms");
            }

            log.info("Process completed, errCode: " + errCode);

            // The listed codes are returned unchanged, 401 becomes EngineAuthorizeException, and
            // any other code, such as 2, becomes CancelledException.
            switch (errCode) {
                case 0:
                case 1:
                case 20:
                case 25:
                case 26:
                case 27:
                case 30:
                case 40: {
                    return errCode;
                }
                case 401: {
                    throw new EngineAuthorizeException();
                }
                default: {
                    throw new CancelledException();
                }
            }
        } catch (IOException e) {
            log.warn("Arelle process IOException " + e);
            closeServerSocket(server);
            throw new CancelledException();
        } catch (InterruptedException e) {
            log.warn("Arelle process interrupted");
            closeServerSocket(server);
            throw new CancelledException();
        }
    }

    /**
     * Null-safe; a failed close is only logged so the caller's CancelledException still
     * propagates.
     */
    private static void closeServerSocket(ServerLogProcessingThread server) {
        if (server != null) {
            try {
                server.getServerSocket().close();
            } catch (IOException e) {
                log.warn("Log socket close IOException " + e);
            }
        }
    }

    /**
     * Sends an event only when ArelleOutputParser yields a non-null result for the line.
     */
    private void parseLine(String line) {
        ValidationEvent validationEvent = ArelleOutputParser.parse(line);
        if (validationEvent != null) {
            sendEvent(validationEvent);
        }
    }

    /**
     * Logs only for a live process but calls destroy on whatever process is stored.
     */
    public synchronized void killCurrentArelleProcess() {
        synchronized (obj) {
            Process process = processReference.get();
            if (process != null) {
                if(process.isAlive()) {
                    log.info("Destroy process: " + process + ", isAlive: " + process.isAlive());
                }
                process.destroy();
            }
        }
    }

    /**
     * Destroys the stored process when the container shuts this bean down.
     */
    @PreDestroy
    private void preDestroy() {
        killCurrentArelleProcess();
    }
}
