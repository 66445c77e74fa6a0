/*
 * Consumes one accepted socket connection line by line in UTF-8 and rebuilds responses that may
 * span lines, using the last "^^^^^" in a line as a boundary and "###close###" as the end-of-run
 * marker. Text before a boundary completes the pending response for host.addResponse, and text
 * after it starts the next one. The host gets threadComplete when the stream ends or reading
 * fails, and validationComplete when the marker arrives.
 */
package ru.ixravik.xbrl.core.arelle.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.Charset;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Reads log lines from a client socket and passes separated responses to the host.
 * */
public class LogProcessingThread extends Thread {

	private static final Logger log = LoggerFactory.getLogger(LogProcessingThread.class);

	private final String SOCKET_END_SEQUENCE = "###close###";
	private final String SEPARATOR = "^^^^^";

	private final Socket socket;
	private BufferedReader in;

	/**
	 * Holds text of the response that has not yet been closed by a separator, carried across
	 * reads.
	 */
	private StringBuilder response;

	private boolean isClosed = false;
	private final LogProcessingThreadHost host;

	synchronized void closeReader() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}

	LogProcessingThread(Socket socket, LogProcessingThreadHost host) throws IOException {
		this.socket = socket;
		response = new StringBuilder();
		this.host = host;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.forName("UTF-8")));
	}

	@Override
	public void run() {
		String line = "";
		// After end of stream or an error, line is null; processLine ignores it, and the loop then
		// stops.
		while (!isClosed && line != null) {
			line = null;
			try {
				line = in.readLine();
				if (line == null) {
					host.threadComplete();
					shutdown();
				}
			} catch (IOException e) {
				log.error("Thread interrupted with data: " + this.toString());
				log.error(ExceptionUtils.getStackTrace(e));
				isClosed = true;
				host.threadComplete();
				shutdown();
			} catch (Exception e) {
				log.error(String.format("Thread %d failed with data: %s", this.getId(), this));
				log.error(ExceptionUtils.getStackTrace(e));
				isClosed = true;
				host.threadComplete();
				shutdown();
			}
			processLine(line);
		}
		shutdown();
	}

	private void processLine(String line) {
		if (!StringUtils.isEmpty(line)) {
			int socketEndSequence = line.indexOf(SOCKET_END_SEQUENCE);

			if (socketEndSequence > 0) {
				line = line.substring(0, socketEndSequence);
			}
			// Only the last separator splits the line: "a^^^^^b^^^^^c" hands "a^^^^^b" to the host
			// as one response and keeps "c" pending.
			int lastSeparatorIndex = line.lastIndexOf(SEPARATOR);
			if (lastSeparatorIndex > 0) {
				response.append(line, 0, lastSeparatorIndex);
				host.addResponse(response);
				response = new StringBuilder(line.substring(lastSeparatorIndex + SEPARATOR.length()));
			} else {
				response.append(line);
			}
			// On the end marker, any pending text is flushed as a final response before the host
			// is told validation is complete.
			if (socketEndSequence > 0) {
				if (response.length() > 0) {
					host.addResponse(response);
				}
				log.info("Socket end message with thread " + this.getId());
				host.validationComplete();
				shutdown();
			}
		}
	}

	private synchronized void shutdown() {
			try {
				isClosed = true;
				closeReader();
				if (isAlive()) {
					interrupt();
				}
				log.info("Socket successfully closed: " + socket);
			} catch (Exception e) {
				log.error("");
				return;
			}
	}

	/**
	 * Only sets the flag; the read loop notices it after the current readLine returns.
	 */
	public synchronized void shutdownImmediately() {
			isClosed = true;
	}
}
