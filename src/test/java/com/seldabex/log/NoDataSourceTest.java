package com.seldabex.log;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.log4j.Logger;
import org.junit.Test;

/** Runs in a JVM of its own: InsertionThread's threads are made on the first event. */
public class NoDataSourceTest {

    @Test
    public void withoutJndiOrDevTheErrorNamesTheServerConfiguration() {
        Logger logger = Logger.getLogger("nodatasource");
        logger.addAppender(new GlobalJDBCAppender());
        try {
            logger.info("nowhere to go");
            fail("an event was accepted without a data source");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("conf/server.xml"));
        }
    }
}
