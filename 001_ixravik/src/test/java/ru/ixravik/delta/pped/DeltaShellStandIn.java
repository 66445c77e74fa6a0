/*
 * start picks a free port and launches DeltaShell.java with this JDK's java launcher in
 * single-file source mode. It then blocks until the child prints a line containing "listening", or
 * fails after 60 seconds. A daemon thread copies every line of the child's merged output into
 * output, and tests read it later through getOutput while the process keeps running.
 */
package ru.ixravik.delta.pped;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/delta-shell/DeltaShell.java on a free port for the tests and keeps what it prints.
 */
public class DeltaShellStandIn {

    private final int port;
    /**
     * Thread-safe list, since the reader thread appends while test threads read.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();

    private DeltaShellStandIn(int port) {
        this.port = port;
    }

    public static DeltaShellStandIn start() {
        try {
            int port;
            // The socket is closed before launching so that the child can bind the same port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            DeltaShellStandIn standIn = new DeltaShellStandIn(port);
            // Resolved against the parent of the working directory, so the result depends on where
            // the tests run.
            Path source = Paths.get("..", "stubs", "delta-shell", "DeltaShell.java").toAbsolutePath().normalize();
            // Stderr is merged into stdout so that the one reader sees every line.
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    source.toString(), String.valueOf(port))
                    .redirectErrorStream(true)
                    .start();
            // Ends the child when the test JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            CountDownLatch listening = new CountDownLatch(1);
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = lines.readLine()) != null) {
                        standIn.output.add(line);
                        if (line.contains("listening")) {
                            listening.countDown();
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            // Daemon, so an open pipe never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // await returns false on timeout; the child is killed and whatever it printed so far
            // goes into the message.
            if (!listening.await(60, TimeUnit.SECONDS)) {
                process.destroy();
                throw new IllegalStateException("Delta shell stand-in did not start: " + standIn.output);
            }
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to an unchecked exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return port;
    }

    public List<String> getOutput() {
        return output;
    }
}
