package com.seldabex.log;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that hands every event to an insertion thread for writing through JDBC.
 */
public class GlobalJDBCAppender
implements Appender {

    /**
     * 
     * The head of the chain of filters
     */
    private Filter headFilter;
    /**
     * 
     * The descriptive name of the appender.
     */
    private String name;

    /**
     * An ErrorHandler in case it is needed.
     */
    private ErrorHandler errorHandler;

    /**
     * Sets the error handler to use.
     * @param newErrorHandler
     */
    public void setErrorHandler(ErrorHandler newErrorHandler) {
        errorHandler = newErrorHandler;
    }

    /**
     * Retrieves the error handler.
     * @return Returns the errorHandler.
     */
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Returns the first filter in the chain for this appender
     * @see org.apache.log4j.Appender#getFilter()
     */
    public Filter getFilter() {
        return headFilter;
    }

    /**
     * Not needed, layouts are not needed in the JDBC implementation of this
     * class.
     * @see org.apache.log4j.Appender#setLayout(org.apache.log4j.Layout)
     */
    public void setLayout(Layout layout) {
        // do nothing.
    }

    /**
     * Returns a null layout always in this JDBC implementation, there is no
     * need for a layout.
     * @see org.apache.log4j.Appender#getLayout()
     * 
     * @return Always returns null.
     */
    public Layout getLayout() {
        return null;
    }

    /**
     * Sets the name of the appender.
     * @see org.apache.log4j.Appender#setName(java.lang.String)
     */
    public void setName(String newName) {
        name = newName;
    }

    /**
     * The name of the appender.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Adds a filter to the end of the chain
     * @see org.apache.log4j.Appender#addFilter(org.apache.log4j.spi.Filter)
     * 
     * @param filter
     */
    public void addFilter(Filter filter) {
        // Walks to the tail so filters run in the order they were added; the first filter added
        // becomes the head.
        Filter thisFilter = headFilter;
        if (thisFilter == null) {
            headFilter = filter;
            return;
        }

        while (thisFilter.next != null) {
            thisFilter = thisFilter.next;
        }

        thisFilter.next = filter;
    }

    /**
     * Clears the filter chain.
     * @see org.apache.log4j.Appender#clearFilters()
     */
    public void clearFilters() {
        // Dropping the head drops the whole chain, because each later filter is reached only
        // through the previous filter's next.
        headFilter = null;
    }

    /**
     * Not needed with JDBC connections.
     * @see org.apache.log4j.Appender#close()
     */
    public void close() {
    }

    /**
     * This appender performs all of the logic of log4j in this method.
     * 
     * @see org.apache.log4j.Appender#doAppend(org.apache.log4j.spi.LoggingEvent)
     * @param loggingEvent
     */
    public void doAppend(LoggingEvent loggingEvent) {
        // DENY drops the event, ACCEPT writes it without asking the later filters, NEUTRAL asks
        // the next filter.
        for (Filter filter = headFilter; filter != null; filter = filter.next) {
            int decision = filter.decide(loggingEvent);
            if (decision == Filter.DENY) {
                return;
            } else if (decision == Filter.ACCEPT) {
                break;
            }
        }
        // Context data is held per thread, so it is read here on the logging thread and passed
        // along with the event. Each call goes to the next insertion thread in turn.
        InsertionThread.getInstance().log(loggingEvent, LoggingContext.getCurrentData());
    }

    /**
     * The insertion thread does all of the work so a layout is not needed.
     * @see org.apache.log4j.Appender#requiresLayout()
     * 
     * @return always returns false.
     */
    public boolean requiresLayout() {
        return false;
    }

    public String toString() {
        return super.toString();
    }
}
