package com.seldabex.log.web;

import com.seldabex.log.LoggingContext;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/***
 * Filter that provides Request/Response logging.
 */
public class LogFilter implements Filter {
	/**
	 * Holds one log4j Logger per request thread. LogRequestWrapper and LogResponseStreamWrapper
	 * read it with LOGGER.get(), so it must be set before either wrapper is built.
	 */
	static final ThreadLocal LOGGER = new ThreadLocal();
	private static int threadCount = 0;
	/**
	 * Defaults to LOG_BOTH. init only replaces it when the MODE value matches one of the Mode
	 * constants.
	 */
	private String mode = Mode.LOG_BOTH;
	
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {

	}

	
	
	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;
			
			// After a thread's first request, the Logger cached for that thread is reused.
			Logger log = (Logger) LOGGER.get();
			
			if (log == null) {
				// Each new thread gets the next numbered logger, for example "com.seldabex.ws.0",
				// then "com.seldabex.ws.1".
				synchronized (LogFilter.class) {
					log = Logger.getLogger("com.seldabex.ws." + threadCount);
					threadCount++;
				}
				// This must happen before the wrappers below are constructed, because they fetch
				// the logger from this ThreadLocal.
				LOGGER.set(log);
			}
			LoggingContext.begin();
			String username = (request.getUserPrincipal() == null)? "unknown" : request.getUserPrincipal().getName();
			String operation = "Unknown operation.";
			
			
			
			/*
			 * Get the client's username from the HTTP basic authorization header.
			 */
			String authLine = request.getHeader("authorization");
			// Only the part before the first ':' of the decoded "user:password" pair is kept, the whole
			// value when it has no ':'. The password is never stored.
			if (authLine != null && (authLine.indexOf("Basic ") != -1)) {
				authLine = authLine.substring("Basic ".length(), authLine.length());
				Base64 decoder = new Base64();
				byte[] bytes = decoder.decode(authLine.getBytes());
				String userAndPassword = new String(bytes);
				username = userAndPassword.split(":", 2)[0];
			}
			
			// The Basic header's user, else the principal's name, else "unknown".
			LoggingContext.setUsername(username);
			
			try {
				operation = request.getContextPath();
			} catch (Exception e) {
				log.debug("Unable to get application context", e);
			}
			LoggingContext.setMethod(operation);
			long incept = System.currentTimeMillis();
			
			
			try {
				if (Mode.LOG_BOTH.equals(mode)){
					LogResponseWrapper wrappedResponse = new LogResponseWrapper(response);
					LogRequestWrapper wrappedRequest = new LogRequestWrapper(request);
					chain.doFilter(wrappedRequest, wrappedResponse);
					// Runs only when the chain returns normally.
					wrappedResponse.finishResponse();
				} else if (Mode.LOG_REQUEST_ONLY.equals(mode)) {
					LogRequestWrapper wrappedRequest = new LogRequestWrapper(request);
					chain.doFilter(wrappedRequest, response);
				} else {
					LogResponseWrapper wrappedResponse = new LogResponseWrapper(response);
					chain.doFilter(request, wrappedResponse);
					wrappedResponse.finishResponse();	
				}
				
				log.debug("Request completed in: " +(System.currentTimeMillis()-incept)+"ms. (" +
						request.getRequestURL() + " "+operation+" by:"+username+").");
			} finally {
				// The thread's contexts end whether or not the chain throws.
				LoggingContext.endAll();
			}
			
		} //nop if not an HttpServletRequest
		
	}

	
	
	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) {
		System.out.println("Log Filter init.");
		
		Enumeration e = filterConfig.getInitParameterNames();
		
		while (e.hasMoreElements()) {
			String param = e.nextElement().toString();
			String value = filterConfig.getInitParameter(param);
			System.out.println("param: " + param +", value: "+value);
			// Both the parameter name and its value are matched case-insensitively.
			if ("MODE".equalsIgnoreCase(param)){
				if (Mode.LOG_BOTH.equalsIgnoreCase(value)) {
					mode = Mode.LOG_BOTH ;
					System.out.println("log filter mode set to " + mode);
				} else if (Mode.LOG_REQUEST_ONLY.equalsIgnoreCase(value)) {
					mode = Mode.LOG_REQUEST_ONLY;
					System.out.println("log filter mode set to " + mode);
				} else if (Mode.LOG_RESPONSE_ONLY.equalsIgnoreCase(value)) {
					mode = Mode.LOG_RESPONSE_ONLY;
					System.out.println("log filter mode set to " + mode);
				}
			}
		}
	}

	
	private final class Mode{
		public static final String LOG_REQUEST_ONLY = "LOG_REQUEST_ONLY";
		public static final String LOG_RESPONSE_ONLY = "LOG_RESPONSE_ONLY";
		public static final String LOG_BOTH = "LOG_BOTH";
	}
}
