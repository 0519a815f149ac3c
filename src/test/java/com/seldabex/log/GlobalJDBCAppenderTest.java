/*
 * Configures log4j once so the root logger and a separate "filtered" logger both write through
 * GlobalJDBCAppender into an in-memory H2 database, then logs events and reads the LOGDATA rows
 * back over JDBC. Every check goes through rows(), which polls until the expected number of rows
 * is there. Contexts are ended after each test so a user or method set in one test does not reach
 * the next.
 */
package com.seldabex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs through log4j configured with GlobalJDBCAppender, on the DEV fallback pointed at H2 in
 * Oracle mode, and reads the LOGDATA rows back.
 */
public class GlobalJDBCAppenderTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
     * without it the table made in configure() would vanish before the appender or rows() connect.
     */
    static final String URL = "jdbc:h2:mem:logdata;MODE=Oracle;NON_KEYWORDS=KEY;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void configure() throws Exception {
        // The INIT script runs when this first connection opens and creates the schema, so the
        // connection is closed at once.
        DriverManager.getConnection(URL + ";INIT=RUNSCRIPT FROM 'classpath:logdata.sql'", "LOGGER",
                "PASSWORD_PLACEHOLDER").close();
        // Both properties are set before PropertyConfigurator runs and before any event is logged.
        System.setProperty("system.environment", "DEV");
        System.setProperty("seldabex.log.db.url", URL);
        Properties config = new Properties();
        config.setProperty("log4j.rootLogger", "DEBUG, DB");
        config.setProperty("log4j.appender.DB", GlobalJDBCAppender.class.getName());
        config.setProperty("log4j.logger.filtered", "DEBUG, FILTERED");
        // With additivity left on, each "filtered" event would also reach the root DB appender,
        // and rows("filtered", 2) would see extra, unfiltered rows.
        config.setProperty("log4j.additivity.filtered", "false");
        config.setProperty("log4j.appender.FILTERED", GlobalJDBCAppender.class.getName());
        // Filters run in order and the first non-neutral answer wins: "a secret" is neutral to
        // filter 1 and denied by filter 2, "keep this secret" is accepted by filter 1 before
        // filter 2 sees it, and "plain" is neutral to both and is written.
        config.setProperty("log4j.appender.FILTERED.filter.1", "org.apache.log4j.varia.StringMatchFilter");
        config.setProperty("log4j.appender.FILTERED.filter.1.StringToMatch", "keep");
        config.setProperty("log4j.appender.FILTERED.filter.1.AcceptOnMatch", "true");
        config.setProperty("log4j.appender.FILTERED.filter.2", "org.apache.log4j.varia.StringMatchFilter");
        config.setProperty("log4j.appender.FILTERED.filter.2.StringToMatch", "secret");
        config.setProperty("log4j.appender.FILTERED.filter.2.AcceptOnMatch", "false");
        PropertyConfigurator.configure(config);
    }

    @After
    public void endContexts() {
        LoggingContext.endAll();
    }

    /** Waits for count rows whose message_txt is the logger name; each row as its columns. */
    static List<String[]> rows(String logger, int count) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        try (Connection conn = DriverManager.getConnection(URL, "LOGGER", "PASSWORD_PLACEHOLDER")) {
            // Up to 100 tries 50 ms apart, about five seconds; the list is cleared on each try so
            // it holds only the latest rows, and the loop stops once at least count rows exist, so
            // too many rows fail the assertion below.
            for (int tries = 0; tries < 100 && rows.size() < count; tries++) {
                Thread.sleep(50);
                rows.clear();
                PreparedStatement query = conn.prepareStatement("SELECT service_nm, user_nm, transaction_id, "
                        + "parent_trans_id, create_ts, payload FROM LOGDATA WHERE message_txt = ? ORDER BY log_id");
                query.setString(1, logger);
                ResultSet rs = query.executeQuery();
                while (rs.next()) {
                    // Columns in query order: service, user, transaction id, parent id, timestamp,
                    // then the payload decoded with the platform default charset.
                    rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getString(5), new String(rs.getBytes(6)) });
                }
            }
        }
        assertEquals(count, rows.size());
        return rows;
    }

    @Test
    public void eventIsWrittenWithItsContext() throws Exception {
        // Set on the outer context before begin(), so the row must carry the inner user "alice",
        // not "outer".
        LoggingContext.setUsername("outer");
        String parent = LoggingContext.getCurrentData().getTransactionId();
        LoggingContext.begin();
        LoggingContext.setMethod("/Orders");
        LoggingContext.setUsername("alice");
        Logger.getLogger("orders").info("order placed");

        String[] row = rows("orders", 1).get(0);
        // The service name is the method without its leading slash: "/Orders" becomes "Orders".
        assertEquals("Orders", row[0]);
        assertEquals("alice", row[1]);
        assertEquals(LoggingContext.getCurrentData().getTransactionId(), row[2]);
        assertEquals(parent, row[3]);
        assertNotNull(row[4]);
        assertEquals("order placed", row[5]);
    }

    @Test
    public void serviceNamePayloadAndLoggerNameRules() throws Exception {
        Logger.getLogger("nomethod").info("no method");
        assertEquals("NA", rows("nomethod", 1).get(0)[0]);

        Logger.getLogger("thrown").error("failed", new IllegalStateException("bad state"));
        String payload = rows("thrown", 1).get(0)[5];
        // The message, then CRLF, then the stack trace, whose frames each start with a newline and
        // tab.
        assertTrue(payload, payload.startsWith("failed\r\njava.lang.IllegalStateException: bad state\n\tat "));

        Logger.getLogger("nullmessage").info(null);
        // A null message, and below, an event logged under the /BlobServerWebService method, are
        // both stored as a single space.
        assertEquals(" ", rows("nullmessage", 1).get(0)[5]);

        LoggingContext.setMethod("/BlobServerWebService");
        Logger.getLogger("blob").info("binary content");
        assertEquals(" ", rows("blob", 1).get(0)[5]);

        StringBuffer longName = new StringBuffer();
        while (longName.length() < 300) {
            longName.append("package.");
        }
        Logger.getLogger(longName.toString()).info("long logger");
        // The loop stops after 38 repeats, at 304 characters; only the last 254, from index 50,
        // are expected in message_txt.
        rows(longName.substring(longName.length() - 254), 1);
    }

    @Test
    public void filtersRunInTheOrderTheyWereAdded() throws Exception {
        Logger filtered = Logger.getLogger("filtered");
        filtered.info("a secret");
        filtered.info("keep this secret");
        filtered.info("plain");

        HashSet<String> payloads = new HashSet<String>();
        for (String[] row : rows("filtered", 2)) {
            payloads.add(row[5]);
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("keep this secret", "plain")), payloads);
    }
}
