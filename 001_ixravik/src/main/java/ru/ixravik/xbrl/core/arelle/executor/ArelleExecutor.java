/*
 * Runs an external command as a child process and turns its exit code into a return value or an
 * exception. commandExecute strips --logOverSocket from the arguments and, when that flag was
 * present together with "--formula run", builds a LogProcessingThreadHost on the configured socket
 * port for the run's log traffic, while the child's console output is discarded. The static
 * processReference holds the last started process, so killCurrentArelleProcess, called before each
 * run and at bean shutdown, can destroy it.
 */
package ru.ixravik.xbrl.core.arelle.executor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.exec.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;
import ru.ixravik.delta.pped.config.ArelleProperties;
import ru.ixravik.xbrl.core.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.EngineAuthorizeException;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.XbrlValidateServiceImpl;

@Service
@Slf4j
public class ArelleExecutor {

    @Autowired
    private XbrlPackageService xbrlPackageService;
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;
    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
	private XbrlValidateServiceImpl xbrlValidateService;
    /**
     * Set through the setter below; supplies the log socket port used when a listening host is
     * created.
     */
    private ArelleProperties arelleProperties;

    @Autowired
    public void setArelleProperties(ArelleProperties arelleProperties) {
        this.arelleProperties = arelleProperties;
    }

    private static String COMMAND_ARG_DELIMITER = " ";
    /**
     * Static, so it is shared by every instance; it keeps the last started process and is not
     * cleared when that process exits.
     */
    private static AtomicReference<Process> processReference = new AtomicReference<>();

    /**
     * Converts the event and sends it to the "/topic/validation-event" destination, returning the
     * same event; parseLine is its only caller here.
     */
    private ValidationEvent sendEvent(ValidationEvent validationEvent) {
        simpMessagingTemplate.convertAndSend("/topic/validation-event", validationEvent);
        return validationEvent;
    }

    public int commandExecute(CommandLine commandLine) throws CancelledException, EngineAuthorizeException, IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(commandLine.getExecutable());
        cmd.addAll(Arrays.asList(commandLine.getArguments()));

        // Size is taken before filtering so a change reveals the flag was present, e.g. five
        // arguments including one --logOverSocket become four.
        int lastCmdLineSize = cmd.size();

        cmd = cmd.stream().filter(x -> !x.equals("--logOverSocket")).collect(Collectors.toList());

        // Runs before the new process starts so the previous one is destroyed first and
        // processReference ends up tracking only this run.
        killCurrentArelleProcess();
        log.info("Execute command: " + String.join(COMMAND_ARG_DELIMITER, cmd));
        LogProcessingThreadHost server = null;
        try {
            if (lastCmdLineSize != cmd.size()) {
                for (int i = 0; i < cmd.size(); i++) {
                    // The i + 1 bound check keeps a trailing --formula from reading past the end;
                    // e.g. [exe, --formula, run] matches at i = 1.
                    if (cmd.get(i).equals("--formula") && i + 1 < cmd.size() && cmd.get(i + 1).equals("run")) {
                        server = new LogProcessingThreadHost(arelleProperties.getLogs().getSocketPort(),
                                xbrlPackageService.findLastPackage().getXbrlReport(),
                                xbrlReportService,
                                xbrlValidateService);
                        break;
                    }
                }
            }
            File executable = new File(commandLine.getExecutable());
            Path path = executable.toPath();
            if (!executable.canExecute()) {
                // Files.getPosixFilePermissions throws UnsupportedOperationException on a file
                // system without POSIX attributes, and that exception is not caught below.
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
                permissions.add(PosixFilePermission.OWNER_EXECUTE);
                permissions.add(PosixFilePermission.GROUP_EXECUTE);
                permissions.add(PosixFilePermission.OTHERS_EXECUTE);

                Files.setPosixFilePermissions(path, permissions);
            }
        	ProcessBuilder pb = new ProcessBuilder(cmd);
        	pb.redirectErrorStream(true);
        	// Stderr is merged into stdout and both go to the platform null device, so nothing has
        	// to drain the child's pipes while waitFor blocks.
        	pb.redirectOutput(new File(File.separatorChar == '\\' ? "NUL" : "/dev/null"));
            long exchangeProcessStart = System.currentTimeMillis();
            Process process = pb.start();
            // Stored before waitFor so another thread calling killCurrentArelleProcess can destroy
            // the process during the wait.
            processReference.set(process);
            int errCode = process.waitFor();

            log.info("Exchange Data Time: " + (System.currentTimeMillis() - exchangeProcessStart) + " ms");
            log.info("Server " + (server != null ? "on" : "off"));
            if (server != null && !server.getServerSocket().isClosed())
            {
                long startFinishingSocketThread = System.currentTimeMillis();
                // Closing the socket first and then joining waits for the host to finish, so the
                // stats, parse and save times logged below are final.
                server.getServerSocket().close();
                server.join();
                log.info("Socket Thread Time Finished in " + (System.currentTimeMillis() - startFinishingSocketThread) + " ms");

                log.info("Stats : ");
                server.getErrStats().forEach((key, value) -> log.info(key + " = " + value));
                log.info("Parse Time: " + server.getParseTime() + " ms");
                log.info("Save Time: " + server.getSaveTime() + " ms");
            }

                log.info("Process completed, errCode: " + errCode);
                // exit codes accepted as a completed run
                switch (errCode) {
                    case 0:
                    case 1:
                    case 20:
                    case 25:
                    case 26:
                    case 27:
                    case 30:
                    case 40:
                        break;
                    case 401://unauthorized
                        throw new EngineAuthorizeException();
                    // Any code outside the list, e.g. 2, ends the run as cancelled, while 25 is
                    // returned to the caller unchanged.
                    default:
                        throw new CancelledException();
                }
                return errCode;
        } catch (IOException e) {
            log.warn("Arelle process IOException " + e);
            throw new CancelledException();
        } catch (InterruptedException e) {
            log.warn("Arelle process interrupted");
            throw new CancelledException();
        } finally {
            // Runs on every exit path, including the exceptions above, so a host socket the normal
            // path did not close is still closed here.
            if (server != null && !server.getServerSocket().isClosed()) {
                try {
                    server.getServerSocket().close();
                } catch (IOException e) {
                    log.warn("Log socket close IOException " + e);
                }
            }
        }
    }

    /**
     * Parses one output line into a ValidationEvent and sends it only when the parser returns a
     * non-null event.
     */
    private void parseLine(String line) {
        ValidationEvent validationEvent = ArelleOutputParser.parse(line);
        if (validationEvent != null) {
            sendEvent(validationEvent);
        }
    }

    /**
     * Destroy on an already exited process has no effect, so repeated calls are harmless; the log
     * line appears only while the process is alive.
     */
    public synchronized void killCurrentArelleProcess() {
        Process process = processReference.get();
        if (process != null) {
            if (process.isAlive()) {
				log.info("Destroy process: " + process + ", isAlive: " + process.isAlive());
            }
            process.destroy();
        }
    }

    /**
     * Spring calls this on context shutdown so a running child process does not outlive the
     * application.
     */
    @PreDestroy
    private void preDestroy() {
        killCurrentArelleProcess();
    }
}
