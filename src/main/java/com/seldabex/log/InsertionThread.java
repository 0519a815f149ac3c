package com.seldabex.log;

import com.seldabex.log.util.SimpleDataSource;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.spi.LoggingEvent;

/**
 * This thread will insert the logging data into the database for the Log4j logging type.
 */
public class InsertionThread extends Thread {
	/**
	 * <p>
	 * The number of writing threads to spin up. Each thread has its own queue, and getInstance() hands the
	 * threads out in turn.
	 * </p>
	 * <p>
	 * Set with the -Dseldabex.log.maximum.number.instances=X. Defaults to 15.
	 * </p>
	 */
	private final static int NUM_OF_INSTANCES = Integer.parseInt(System.getProperty("seldabex.log.maximum.number.instances", "15"));

	/**
	 * The JDBC full insert into the database.
	 */
	private final static String INSERT_BASE = "INSERT INTO LOGDATA " + "( system_id, " + "service_nm, " + "method_nm, "
			+ "create_ts, " + "user_nm,  " + "transaction_id, " + "parent_trans_id, " + "event_type_cd, "
			+ "message_txt, " + "log_id, " + "payload )  " + "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

	/**
	 * The DEV fallback's database; -Dseldabex.log.db.url=URL replaces it.
	 */
	private final static String DB_URL = "jdbc:oracle:thin:@db-host.example:1521:S10GDEV";
	private final static String DB_USER = "LOGGER";
	private final static String DB_PASS = "PASSWORD_PLACEHOLDER";
	private final static String DB_DRIVER = "oracle.jdbc.driver.OracleDriver";

	/**
	 * Service name whose payloads are not stored; its messages are replaced with a blank.
	 */
	private final static String BLOB_SERVICE_NAME = "BlobServerWebService";

	private final static String emptyString = " ";

	/**
	 * Round-robin position into instances. getInstance wraps it back to 0 once it reaches
	 * NUM_OF_INSTANCES.
	 */
	private static int index = 0;

	private static InsertionThread[] instances;

	private DataSource loggingDatasource;

	/**
	 * The data being logged into the queue.
	 */
	private LinkedList queue = new LinkedList(); 

	/**
	 * Whether or not the thread is running.
	 */
	private volatile boolean running = false;

	/**
	 * Private so that instances are only created through getInstance().
	 */
	private InsertionThread() {

		// Daemon, so a polling thread never keeps the JVM from exiting. Events still queued at
		// exit are not written.
		setDaemon(true);
		// Set before start() so the run loop does not end on its first check.
		running = true;
		// Looked up before start(), so a lookup failure throws from the constructor and the thread
		// is never started.
		loggingDatasource = getDataSource();
		start();

	}

	/**
	 * All NUM_OF_INSTANCES threads are created on the first call and then returned in turn. With 3
	 * threads, calls return threads 0, 1, 2, 0, 1 and so on.
	 */
	public static synchronized InsertionThread getInstance() {
		if (instances == null) {
			// Assigned only once every thread is made, so a failed lookup is tried again on the next call.
			InsertionThread[] threads = new InsertionThread[NUM_OF_INSTANCES];
			for (int i = 0; i < NUM_OF_INSTANCES; i++) {
				threads[i] = new InsertionThread();
			}
			instances = threads;
		}

		if (index == NUM_OF_INSTANCES) {
			index = 0;
		}

		return instances[index++];
	}

	/**
	 * Set whether or not the thread is running.
	 * 
	 * @param aRunning
	 *            Whether or not the thread is running.
	 */
	public void setRunning(boolean aRunning) {
		running = aRunning;
	}

	/**
	 * Retrieves current running state of the thread.
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Logs an entry into the queue.
	 * 
	 * @param loggingEvent
	 *            The value to log, must be the value that Log4j would have sent to this appender, straight from the
	 *            doAppend(LoggingEvent log) method chain.
	 * @param data
	 *            The context data of the event.
	 */
	public void log(LoggingEvent loggingEvent, ContextData data) {
		Object evt[] = { loggingEvent, data };
		synchronized (queue) {
			queue.add(evt);
		}
	}

	/**
	 * Checks the queue and writes the data to the database.
	 */
	public void run() {
		// Polls every 50 ms. Setting running to false ends the loop after the current pass.
		while (isRunning()) {
			for (int i = 0; i < queue.size(); i++) {
				Object evt[];
				synchronized (queue) {
					evt = (Object[])queue.removeFirst();
				}
				logEvent((LoggingEvent)evt[0], (ContextData)evt[1]);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Looks up jdbc/LoggingDataSource through JNDI. Only when system.environment is DEV does a
	 * failure fall back to a direct driver connection; otherwise it throws.
	 */
	private DataSource getDataSource() {
		try {
			Context ctx = new InitialContext();
			Context envContext = (Context)ctx.lookup("java:/comp/env");
			DataSource ds = (DataSource)envContext.lookup("jdbc/LoggingDataSource");
			if (ds == null) {
				throw new Exception(); // Go to fall back.
			}
			return ds;
		} catch (Exception e) {
			if ("DEV".equals(System.getProperty("system.environment"))) {
				try {
					return new SimpleDataSource(System.getProperty("seldabex.log.db.url", DB_URL), DB_USER, DB_PASS, DB_DRIVER);
				} catch (Exception ee) {
					throw new RuntimeException("Unable to get fallback datasource.", ee);
				}
			} else {
				throw new RuntimeException("Unable to get jdbc/LoggingDataSource. \nCheck the configuration in the "
						+ "conf/server.xml file.", e);
			}
		}

	}

	/**
	 * Log the given logging event.
	 * 
	 * @param loggingEvent
	 *            The event to log.
	 * @param data
	 *            The data to log.
	 */
	private void logEvent(LoggingEvent loggingEvent, ContextData data) {

		Connection conn = null;
		try {
			conn = loggingDatasource.getConnection();

			PreparedStatement sq = null;
			ResultSet rs = null;

			// The key is taken from log_seq before the insert and stored as log_id.
			sq = conn.prepareCall("SELECT log_seq.nextval as KEY from dual");

			rs = sq.executeQuery();

			// Move to the single result row.
			rs.next();
			// We know log_seq.nextval is the first column and therefore the first field.
			int keyValue = rs.getInt(1);

			rs.close();
			sq.close();

			String packageName = loggingEvent.getLoggerName();

			// Keep only the last 254 characters so the field is not too long.
			if (packageName.length() > 254) {
				// Keeps the tail, where the class name is. A 300-character logger name keeps
				// characters 46 to 299.
				packageName = packageName.substring(packageName.length() - 254, packageName.length());
			}

			PreparedStatement pps = conn.prepareStatement(INSERT_BASE, Statement.RETURN_GENERATED_KEYS);
			// system_id comes from the UNIQUE-ID system property, or "unset-dev-environment" when
			// that is absent.
			pps.setString(1, System.getProperty("UNIQUE-ID", "unset-dev-environment"));

			String method = data.getMethod();
			String serviceName = method;
			// A null method is stored as "NA". One leading slash is dropped, so "/Orders" becomes
			// "Orders".
			if (method == null) {
				serviceName = "NA";
			} else if (method.startsWith("/")) {
				serviceName = method.substring(1);
			}

			pps.setString(2, serviceName);

			/**
			 * The method name is not supplied by the client code.
			 */
			pps.setString(3, "");
			pps.setTimestamp(4, new Timestamp(loggingEvent.timeStamp));
			pps.setString(5, data.getUsername());
			pps.setString(6, data.getTransactionId());
			pps.setString(7, data.getParentId());
			pps.setString(8, data.getEventId());

			// The logger name goes into message_txt; the message text itself goes into payload.
			pps.setString(9, packageName);
			pps.setInt(10, keyValue);

			String message = loggingEvent.getRenderedMessage();
			if (message == null) {
				message = emptyString;
			}

			String thrown[] = loggingEvent.getThrowableStrRep();
			if (thrown != null) {
				// Append every line of the throwable's string representation.
				StringBuffer thrownValue = new StringBuffer();
				for (int i = 0; i < thrown.length; i++) {
					thrownValue.append(thrown[i]);
					thrownValue.append("\n");
				}

				// Stack trace lines end with "\n" and are set off from the message by "\r\n".
				message = loggingEvent.getRenderedMessage() + "\r\n" + thrownValue.toString();
			}

			// Payloads of the blob server web service are not stored.
			if (serviceName.indexOf(BLOB_SERVICE_NAME) != -1) {
				message = emptyString;
			}

			// Encoded with the platform default charset. The length passed is the byte count, not
			// the character count.
			ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes());
			pps.setBinaryStream(11, bais, message.getBytes().length);

			pps.executeUpdate();

			pps.close();
			pps = null;
		} catch (SQLException e) {
			System.err.println("Exception writing log:" + e.toString());
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
