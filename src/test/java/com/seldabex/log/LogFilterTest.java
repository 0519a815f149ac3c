/*
 * Runs LogFilter against mocked requests, responses and chains, with a recording appender on the
 * com.seldabex.ws logger that captures each rendered message, the INFO ones separately, and the
 * context user current at each event. Each test makes a filter through filter() with a MODE init
 * parameter and sets what the chain does with what it receives. It then checks the log, the bytes
 * that reached the client, and which wrappers the chain got. setUp stubs a Basic authorization
 * header, so events are expected under user alice unless a test removes it.
 */
package com.seldabex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.seldabex.log.web.LogFilter;
import com.seldabex.log.web.LogRequestWrapper;
import com.seldabex.log.web.LogResponseWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.stubbing.Answer;

/**
 * Drives LogFilter as a container does, recording what the com.seldabex.ws loggers log and the
 * user of the context that each event carries.
 */
public class LogFilterTest {

    private final List<String> messages = new ArrayList<String>();
    private final List<String> infos = new ArrayList<String>();
    /**
     * Filled inside append, so each entry is the user of the context open on the logging thread
     * when that event was logged.
     */
    private final List<String> users = new ArrayList<String>();
    private final Logger wsLogger = Logger.getLogger("com.seldabex.ws");
    private final ByteArrayOutputStream client = new ByteArrayOutputStream();
    private HttpServletRequest request;
    private HttpServletResponse response;
    private FilterChain chain = mock(FilterChain.class);

    @Before
    public void setUp() throws IOException {
        wsLogger.removeAllAppenders();
        // Resetting the appenders and turning off additivity sends events only to the recording
        // appender and stops appenders piling up across tests; DEBUG lets the debug-level details
        // through.
        wsLogger.setAdditivity(false);
        wsLogger.setLevel(Level.DEBUG);
        wsLogger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
                if (event.getLevel() == Level.INFO) {
                    infos.add(event.getRenderedMessage());
                }
                users.add(LoggingContext.getCurrentData().getUsername());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        request = mock(HttpServletRequest.class);
        // The header is stubbed both as an enumeration and as a single value.
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(Collections.singletonList("authorization")));
        when(request.getHeaders("authorization")).thenReturn(
                Collections.enumeration(Collections.singletonList("Basic YWxpY2U6c2VjcmV0")));
        when(request.getHeader("authorization")).thenReturn("Basic YWxpY2U6c2VjcmV0"); // alice:secret
        when(request.getContextPath()).thenReturn("/shop");
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost/shop/order"));
        response = mock(HttpServletResponse.class);
        // LogResponseWrapper.getWriter encodes with getCharacterEncoding, which the wrapper takes
        // from this mock.
        when(response.getCharacterEncoding()).thenReturn("ISO-8859-1");
        // Every byte that gets past the wrappers lands in client, so tests can check what the
        // caller received.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) {
                client.write(b);
            }
        });
    }

    @After
    public void endContexts() {
        LoggingContext.endAll();
    }

    private LogFilter filter(String mode) {
        FilterConfig config = mock(FilterConfig.class);
        // Only MODE is offered as an init parameter; each call makes and initialises a new filter.
        when(config.getInitParameterNames()).thenReturn(Collections.enumeration(Collections.singletonList("MODE")));
        when(config.getInitParameter("MODE")).thenReturn(mode);
        LogFilter filter = new LogFilter();
        filter.init(config);
        return filter;
    }

    private void body(final byte[] bytes) throws IOException {
        // read() returns -1 after the last byte, and that is what makes LogRequestStreamWrapper
        // log the body it has read.
        when(request.getInputStream()).thenReturn(new ServletInputStream() {
            private final ByteArrayInputStream in = new ByteArrayInputStream(bytes);

            public int read() {
                return in.read();
            }
        });
    }

    private void chainDoes(Answer<Object> answer) throws Exception {
        doAnswer(answer).when(chain).doFilter(any(), any());
    }

    @Test
    public void logsRequestAndResponseUnderTheBasicUser() throws Exception {
        when(request.getParameter("id")).thenReturn("7");
        body("<order/>".getBytes("ISO-8859-1"));
        chainDoes(call -> {
            HttpServletRequest req = call.getArgument(0);
            // Read twice, yet the log is expected to hold one "Param: id = 7".
            req.getParameter("id");
            req.getParameter("id");
            assertEquals("<order/>", req.getReader().readLine());
            ((HttpServletResponse) call.getArgument(1)).getWriter().print("done");
            // The writer is neither flushed nor closed here, so "done" reaching client and being
            // logged once at INFO shows that the filter finished the response after the chain
            // returned.
            return null;
        });
        filter("LOG_BOTH").doFilter(request, response, chain);

        // The authorization value is logged as asterisks.
        assertEquals("authorization: *****\n", messages.get(0));
        assertEquals(1, Collections.frequency(messages, "Param: id = 7"));
        assertTrue(messages.contains("<order/>"));
        assertEquals(Collections.singletonList("done"), infos);
        assertEquals("done", client.toString());
        assertTrue(messages.get(messages.size() - 1).startsWith("Request completed in: "));
        // Every event, from the header line to the completion time, carries the user from the
        // Basic header.
        assertEquals(Collections.nCopies(messages.size(), "alice"), users);
    }

    @Test
    public void modeChoosesWhatIsWrapped() throws Exception {
        filter("LOG_REQUEST_ONLY").doFilter(request, response, chain);
        // LOG_REQUEST_ONLY wraps only the request, LOG_RESPONSE_ONLY only the response, and an
        // unknown mode wraps both.
        verify(chain).doFilter(any(LogRequestWrapper.class), same(response));
        filter("LOG_RESPONSE_ONLY").doFilter(request, response, chain);
        verify(chain).doFilter(same(request), any(LogResponseWrapper.class));
        // A fresh mock, so the last check sees only the third call.
        chain = mock(FilterChain.class);
        filter("SOMETHING_ELSE").doFilter(request, response, chain);
        verify(chain).doFilter(any(LogRequestWrapper.class), any(LogResponseWrapper.class));
    }

    @Test
    public void multipartResponseLeavesBinaryPartsOut() throws Exception {
        final String multipart = "--xyz\r\nContent-Type: text/xml\r\n\r\n<a>hello</a>\r\n--xyz\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nBINARYDATA\r\n--xyz--\r\n";
        when(response.getContentType()).thenReturn("multipart/related; boundary=\"xyz\"");
        chainDoes(call -> {
            ((HttpServletResponse) call.getArgument(1)).getOutputStream().write(multipart.getBytes("ISO-8859-1"));
            return null;
        });
        filter("LOG_RESPONSE_ONLY").doFilter(request, response, chain);

        String logged = infos.get(0);
        assertTrue(logged, logged.contains("<a>hello</a>"));
        assertTrue(logged, logged.contains("Content-Type: application/octet-stream"));
        // The binary part's headers are logged but its bytes are not, while the client still gets
        // the whole body.
        assertFalse(logged, logged.contains("BINARYDATA"));
        assertEquals(multipart, client.toString());
    }

    @Test
    public void responseWrittenByteByByteIsLoggedAtInfo() throws Exception {
        // With DEBUG off, print() sends the string through write(int) one byte at a time, and the
        // response must still be logged once at INFO.
        wsLogger.setLevel(Level.INFO);
        chainDoes(call -> {
            ((HttpServletResponse) call.getArgument(1)).getOutputStream().print("ok");
            return null;
        });
        filter("LOG_BOTH").doFilter(request, response, chain);
        assertEquals(Collections.singletonList("ok"), infos);
    }

    @Test
    public void withoutBasicHeaderTheUserIsThePrincipalElseUnknown() throws Exception {
        // With no authorization header the user is the principal's name, and with no principal
        // either it is "unknown".
        when(request.getHeader("authorization")).thenReturn(null);
        Principal bob = mock(Principal.class);
        when(bob.getName()).thenReturn("bob");
        when(request.getUserPrincipal()).thenReturn(bob);
        filter("LOG_BOTH").doFilter(request, response, chain);
        assertEquals("bob", users.get(users.size() - 1));

        when(request.getUserPrincipal()).thenReturn(null);
        filter("LOG_BOTH").doFilter(request, response, chain);
        assertEquals("unknown", users.get(users.size() - 1));
    }

    @Test
    public void failingChainLeavesNoContextBehind() throws Exception {
        doThrow(new ServletException("broken")).when(chain).doFilter(any(), any());
        try {
            filter("LOG_BOTH").doFilter(request, response, chain);
            fail("the chain's exception was swallowed");
        } catch (ServletException expected) {
            // endAll() returns how many contexts it closed, so zero means the filter ended its own
            // context although the chain threw.
            assertEquals(0, LoggingContext.endAll());
        }
    }

    @Test
    public void readerDecodesWithTheRequestEncoding() throws Exception {
        when(request.getCharacterEncoding()).thenReturn("UTF-8");
        // Non-ASCII characters encoded as UTF-8, so decoding with any other charset would give a
        // different string.
        body("gr\u00fc\u00df".getBytes("UTF-8"));
        chainDoes(call -> {
            assertEquals("gr\u00fc\u00df", ((HttpServletRequest) call.getArgument(0)).getReader().readLine());
            return null;
        });
        filter("LOG_REQUEST_ONLY").doFilter(request, response, chain);
        // Confirms the chain ran, so the assertion inside its answer was reached.
        verify(chain).doFilter(any(), any());
    }
}
