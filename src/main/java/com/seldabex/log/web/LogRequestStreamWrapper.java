package com.seldabex.log.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/***
 * Wraps the request stream so the body that is read can be logged.
 */
public class LogRequestStreamWrapper extends ServletInputStream {

	private final ByteArrayOutputStream logStream;
	private final ServletInputStream inputStream;
	private Logger log;
	private boolean logged;

	public LogRequestStreamWrapper(HttpServletRequest request) throws IOException {
		this.inputStream = request.getInputStream();
		logStream = new ByteArrayOutputStream();
		log = (Logger) LogFilter.LOGGER.get();
	}

	public int read() throws IOException {
		int b = inputStream.read();
		if (b == -1) {
			logBody();
		} else if (log.isDebugEnabled()) {
			logStream.write(b);
		}
		return b;
	}

	public void close() throws IOException {
		logBody();
		inputStream.close();
	}

	/**
	 * Logs the body read so far, once. Decoded with the platform default charset.
	 */
	private void logBody() {
		if (!logged && log.isDebugEnabled()) {
			log.debug(new String(logStream.toByteArray()));
		}
		logged = true;
	}
}
