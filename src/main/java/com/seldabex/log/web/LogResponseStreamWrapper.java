/*
 * Copies every byte written to the response's own output stream into an in-memory buffer while the
 * thread's logger has info enabled, and on close logs the buffered body at info level. For
 * multipart responses, found by a quoted boundary in the content type, only the first non-blank
 * part is logged whole and later parts are cut down to their headers. After close, writes, flushes
 * and a second close throw IOException. The logger comes from LogFilter's thread-local, so it must
 * be set on the constructing thread.
 */
package com.seldabex.log.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/***
 * Wraps the response stream so it can be logged.
 */
public class LogResponseStreamWrapper extends ServletOutputStream {
	
	private final ByteArrayOutputStream logStream;
	private final ServletOutputStream outputStream;
	private Logger log;
	private boolean isClosed;
	private static final String BOUNDARY = "boundary=\"";
	private String boundary;
	HttpServletResponse response;
	
	public LogResponseStreamWrapper(HttpServletResponse response) throws IOException{
		this.response = response;
		this.isClosed = false;
		this.outputStream = response.getOutputStream();
		logStream = new ByteArrayOutputStream();
		log = (Logger) LogFilter.LOGGER.get();
		
	}
	
	public void close() throws IOException {
		if (isClosed) {
            throw new IOException("This output stream has already been closed");
        }
        
        logStream.flush();
        logStream.close();
 
        if (log.isInfoEnabled()) {
            byte[] bytes = logStream.toByteArray();
            // The bytes are decoded with the platform default charset.
            String output = new String(bytes);
            /*
             * If the response is multi part, parse out the binary portions and just log non binary 
             */
            String contentType = response.getContentType();
            if (contentType != null && contentType.indexOf(BOUNDARY) != -1){
            	// For a content type of multipart/mixed; boundary="abc" this yields abc.
            	boundary = contentType.substring(contentType.indexOf(BOUNDARY)+BOUNDARY.length(), contentType.lastIndexOf("\""));
            	// Split on the whole delimiter line "--" + boundary; blank pieces are skipped.
            	String[] parts = output.split(Pattern.quote("--" + boundary));
            	StringBuffer newOut = new StringBuffer();
            	boolean first = true;
            	for (int i = 0; i < parts.length; i++) {
            		String part = parts[i];
            		if (part.trim().length() == 0) {
            			continue;
            		}
            		// The first non-blank piece is kept whole, headers and body alike.
            		if(first){
            			newOut.append(part);
            			first = false;
            		} else {
            			// Only the headers, before the first blank line; the whole part if it has none.
            			newOut.append(part.split("\r?\n\r?\n", 2)[0]);
            		}
            	}
            	
            	output = newOut.toString();
            }
            log.info(output);
        }
        // The underlying stream is closed only after logging, and isClosed is set last, so if
        // logging or closing throws, close can be called again.
        outputStream.flush();
        outputStream.close();
        this.isClosed = true;
	}
	
	public boolean closed() {
        return isClosed;
    }

	public void flush() throws IOException {
        if (isClosed) {
            throw new IOException("Cannot flush a closed output stream");
        }
        outputStream.flush();
        logStream.flush();
    }
 
    /**
     * Does nothing, so bytes already written stay in both the response and the log buffer.
     */
    public void reset() {
        //noop
    }
    
	/**
	 * Each byte goes to the client first; the log copy is kept only while info is enabled, so a
	 * level change mid-response leaves a partial body in the log.
	 */
	public void write(int b) throws IOException {
        if (isClosed) {
            throw new IOException("Cannot write to a closed output stream");
        }
        outputStream.write(b);
        
        // Captured at info level, the level at which close() logs.
        if (log.isInfoEnabled()) {
            logStream.write(b);
        }
    }
	
	public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }
 
    public void write(byte[] b, int off, int len) throws IOException {
        if (isClosed) {
            throw new IOException("Cannot write to a closed output stream");
        }
        outputStream.write(b, off, len);
 
        if (log.isInfoEnabled()) {
            logStream.write(b, off, len);
        }
    }
}
