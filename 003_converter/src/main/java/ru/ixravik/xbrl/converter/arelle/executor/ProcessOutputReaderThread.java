/*
 * Drains a process's output stream on its own thread and hands each line to a subclass through
 * processLine. An interrupt during the sleep ends the thread quietly, and an I/O error is logged
 * as a warning and also ends it.
 */
package ru.ixravik.xbrl.converter.arelle.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProcessOutputReaderThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(ProcessOutputReaderThread.class);
    private static final int DURATION_OF_SLEEP = 1000;
    private InputStream processInputStream;

    public ProcessOutputReaderThread(InputStream processInputStream) {
        this.processInputStream = processInputStream;
    }

    @Override
    public void run() {
        BufferedReader br = new BufferedReader(new InputStreamReader(processInputStream));
        String line;
        try {
            while(!interrupted()) {
                // The interrupt is seen only here or at the loop check, because a blocked readLine
                // does not react to it.
                Thread.sleep(DURATION_OF_SLEEP);
                // After end of stream, readLine returns null, and the outer loop keeps sleeping
                // and retrying until interrupted.
                while ((line = br.readLine()) != null) {
                    processLine(line);
                }
            }
        } catch (InterruptedException e) {
            // thread was interrupted
            return;
        } catch (IOException e) {
            log.warn(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Runs on this reader thread, once per line, in stream order.
     */
    abstract void processLine(String line);
}
