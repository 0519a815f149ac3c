package com.seldabex.log.web;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/***
 * Servlet that configures Log4J when it is initialized.
 */
public class LogInitializationServlet extends HttpServlet {
	
	private static final long serialVersionUID = 7L;

    public String getServletInfo() {
        return "This servlet will initialize Log4J.";
    }
    
    /**
     * This should be the only method of this class that gets called, and
     * it should only be called once.
     */
    public void init() throws ServletException {
        super.init();
        
        // Getting the toplevel directory of the application
        String prefix = getServletContext().getRealPath("/");
        String file = getServletConfig().getInitParameter("log4j.configuration");
        
        // Lookup order: the "log4j.configuration" init parameter, then WEB-INF/log4j.properties,
        // then WEB-INF/classes/log4j.properties. If none of these exists, log4j is left
        // unconfigured.
        if (file == null && new File((prefix + "/WEB-INF/log4j.properties")).exists()) {
            file = prefix + "/WEB-INF/log4j.properties";
        } else if (file == null && new File((prefix + "/WEB-INF/classes/log4j.properties")).exists()) {
            file = prefix + "/WEB-INF/classes/log4j.properties";
        }
        
        System.out.println("Log4J Initialization: "+file);
        
        // If the .property file is found, then use it. File can be XML
        if (file != null) {
        	// The match is case-sensitive. Only a lowercase ".xml" ending selects the XML
        	// configurator.
        	if (file.endsWith(".xml")) {
        		// The configureAndWatch calls also re-read the file when it changes on disk.
        		DOMConfigurator.configureAndWatch(file);
        	} else {
        		PropertyConfigurator.configureAndWatch(file);
        	}
        }
    }
        
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        processRequest(request, response);
    }
       
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        processRequest(request, response);
    }
    
    /**
     * This method will throw an exception for this servlet.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
									throws ServletException, IOException {
        // The servlet only configures logging. Every GET or POST ends in a ServletException.
        throw new ServletException("Don't do that again!");
    }
}
