/*
 * Wraps an HTTP request so that its headers are written to the thread's debug logger once, when
 * the wrapper is built, and each parameter name is logged the first time getParameter or
 * getParameterValues reads it. The logger comes from LogFilter's thread-local, so the wrapper must
 * be built on a thread where LogFilter has already stored one. Body reads through getInputStream
 * or getReader go through a LogRequestStreamWrapper built over the wrapped request.
 */
package com.seldabex.log.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/***
 * Wraps a HttpServlet Request and logs its headers and the parameters read from it.
 */
public class LogRequestWrapper extends HttpServletRequestWrapper {
	/**
	 * Names already logged, shared by getParameter and getParameterValues, so whichever reads a
	 * name first logs it and the other stays silent for that name.
	 */
	private final ArrayList requestedParams;
	private final HttpServletRequest request;
	private Logger log;
	
	public LogRequestWrapper(HttpServletRequest inputRequest) throws IOException{
		super(inputRequest);
		requestedParams = new ArrayList();

		this.request = inputRequest;

		log = (Logger)LogFilter.LOGGER.get();
		
		Enumeration enu = inputRequest.getHeaderNames();
		StringBuffer sbu = new StringBuffer();
		// The debug check sits in the loop condition, so with debug off no header is read at all.
		while(log.isDebugEnabled() && enu.hasMoreElements()){
			String header = enu.nextElement().toString();
			Enumeration values = inputRequest.getHeaders(header);
			while(values.hasMoreElements()){
				String headerValue = values.nextElement().toString();
				if ("authorization".equalsIgnoreCase(header)) {
					// credentials are not written to the log
					headerValue = "*****";
				}
				sbu.append(header+": "+headerValue+"\n");
			}
		}
		if (log.isDebugEnabled()){
			log.debug(sbu.toString());
		}
	}
	
	public ServletInputStream getInputStream()throws IOException{
		return new LogRequestStreamWrapper(request);
	}
	
	public String getParameter(String name){
		String value = super.getParameter(name);
		if(log.isDebugEnabled() && !requestedParams.contains(name)){
			log.debug("Param: " +name+" = "+ value);
			requestedParams.add(name);
		}
		return value;
	}
	
	public String[] getParameterValues(String name){
		String[] value = super.getParameterValues(name);
		if(log.isDebugEnabled() && !requestedParams.contains(name)){
			StringBuffer valueString = new StringBuffer();
			if (value == null){
				valueString.append("[null]");
			} else {
				valueString.append("[");
				// For values {a, b} the text is "[ a, b]", and an empty array gives "[]".
				for (int i = 0; i < value.length; i++) {
					if (i == 0){
						valueString.append(" "); 
					} else {
						valueString.append(", "); 
					}
					valueString.append(value[i]);
				}
				valueString.append("]");
			}
			log.debug("Param: " +name+" = "+ valueString.toString());
			requestedParams.add(name);	
		}
		
		return value;
	}
	
	/**
	 * Reads through the logging input stream.
	 */
	public BufferedReader getReader() throws IOException {
		// Decodes with the request's character encoding, or the platform default without one.
		String encoding = getCharacterEncoding();
		if (encoding == null) {
			return new BufferedReader(new InputStreamReader(getInputStream()));
		}
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
	}
}
