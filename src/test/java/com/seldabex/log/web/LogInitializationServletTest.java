/*
 * Starts LogInitializationServlet with a mocked config whose web root is a temporary folder. It
 * checks which file log4j was configured from by reading logger levels back, and that a direct
 * request is refused.
 */
package com.seldabex.log.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts LogInitializationServlet as a container does and checks where log4j was configured from.
 */
public class LogInitializationServletTest {

    /**
     * A new folder for each test, deleted afterwards, so files from one test cannot configure the
     * next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    private LogInitializationServlet start(String configuration) throws ServletException {
        ServletContext context = mock(ServletContext.class);
        // The web root is the temporary folder, so WEB-INF/log4j.properties is looked for beneath
        // it.
        when(context.getRealPath("/")).thenReturn(folder.getRoot().getPath());
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        when(config.getInitParameter("log4j.configuration")).thenReturn(configuration);
        LogInitializationServlet servlet = new LogInitializationServlet();
        // GenericServlet.init(ServletConfig) stores the config and then calls the servlet's own
        // init().
        servlet.init(config);
        return servlet;
    }

    @Test
    public void configuresLog4jFromTheNamedFileElseFromWebInf() throws Exception {
        // A named XML file and a named properties file each configure log4j.
        File xml = write("log4j.xml", "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<logger name=\"fromxml\"><level value=\"ERROR\"/></logger></log4j:configuration>");
        start(xml.getPath());
        assertEquals(Level.ERROR, Logger.getLogger("fromxml").getLevel());

        start(write("named.properties", "log4j.logger.fromnamed=WARN\n").getPath());
        assertEquals(Level.WARN, Logger.getLogger("fromnamed").getLevel());

        write("WEB-INF/log4j.properties", "log4j.logger.fromwebinf=INFO\n");
        // With no init parameter, the configuration comes from WEB-INF/log4j.properties under the
        // web root.
        start(null);
        assertEquals(Level.INFO, Logger.getLogger("fromwebinf").getLevel());
    }

    @Test
    public void directRequestIsRefused() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // HttpServlet.service dispatches on the request method, so GET is stubbed to reach the GET
        // handling, which refuses with this message.
        when(request.getMethod()).thenReturn("GET");
        try {
            start(null).service(request, mock(HttpServletResponse.class));
            fail("a GET was served");
        } catch (ServletException expected) {
            assertEquals("Don't do that again!", expected.getMessage());
        }
    }
}
