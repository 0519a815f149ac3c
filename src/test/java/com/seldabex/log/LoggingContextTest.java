/*
 * Checks how nested logging contexts on one thread link their transaction ids and report their
 * depth.
 */
package com.seldabex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LoggingContextTest {

    @After
    public void endContexts() {
        LoggingContext.endAll();
    }

    @Test
    public void nestedContextTakesTheEnclosingTransactionIdAsParent() {
        // begin() returns the depth after opening, and the new id is a lowercase UUID string.
        assertEquals(1, LoggingContext.begin());
        String outer = LoggingContext.getCurrentData().getTransactionId();
        assertTrue(outer, outer.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

        assertEquals(2, LoggingContext.begin());
        assertEquals(outer, LoggingContext.getCurrentData().getParentId());
        // end() returns the remaining depth and makes the enclosing context current again.
        assertEquals(1, LoggingContext.end());
        assertEquals(outer, LoggingContext.getCurrentData().getTransactionId());

        // endAll() returns how many contexts it closed.
        assertEquals(1, LoggingContext.endAll());
        // The thread's emptied list takes a new outermost context, with no parent.
        assertEquals(1, LoggingContext.begin());
        assertNull(LoggingContext.getCurrentData().getParentId());
    }
}
