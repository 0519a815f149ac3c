package com.seldabex.log.web;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/***
 * Wraps a HttpServlet Response so that what the servlet writes goes through one
 * LogResponseStreamWrapper, which logs it when the response is finished.
 */
public class LogResponseWrapper extends HttpServletResponseWrapper {

	private final HttpServletResponse response;
	private LogResponseStreamWrapper stream;
	private PrintWriter writer;

	public LogResponseWrapper(HttpServletResponse response) {
		super(response);
		this.response = response;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			stream = new LogResponseStreamWrapper(response);
		}
		return stream;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		} else if (stream != null) {
			stream.flush();
		}
	}

	/**
	 * Closes the writer or stream, if the servlet wrote anything and did not close it, so that
	 * the response body is logged and the client's stream is closed.
	 */
	public void finishResponse() throws IOException {
		if (stream != null && !stream.closed()) {
			if (writer != null) {
				writer.close();
			} else {
				stream.close();
			}
		}
	}
}
