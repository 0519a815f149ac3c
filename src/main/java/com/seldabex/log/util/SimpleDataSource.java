package com.seldabex.log.util;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A simple data source if the properties are loaded with parameters, probably
 * isn't a good solution for production code, but is ok for development work.
 */
public class SimpleDataSource
implements DataSource {

    private final String password;
    private final String url;
    private final String username;

    /**
     * @param urlDB the url of the database to establish the connection to.
     * @param usernameDB the username to establish the connection with.
     * @param passwordDB the password to establish the connection with.
     * @param driverDB the driver of the database to establish the connection
     * with.
     */
    public SimpleDataSource(String urlDB, String usernameDB, String passwordDB, String driverDB) throws ClassNotFoundException {
        url = urlDB;
        username = usernameDB;
        password = passwordDB;

        // Loads the driver class so DriverManager can find it. An unknown driver name fails here
        // with ClassNotFoundException rather than at the first connection.
        Class.forName(driverDB);
    }

    public Connection getConnection() throws SQLException {
        // Opens a new connection through DriverManager on every call. There is no pooling, so
        // closing a connection really closes it.
        return DriverManager.getConnection(url, username, password);
    }

    public Connection getConnection(String usernameOverride, String passwordOverride) throws SQLException {
        return DriverManager.getConnection(url, usernameOverride, passwordOverride);
    }

    public void setLogWriter(PrintWriter printWriter) throws SQLException {
        // The log writer and login timeout are not supported; every accessor throws SQLException.
        throw new SQLException("NOT IMPLEMENTED.");
    }

    public PrintWriter getLogWriter() throws SQLException {
        throw new SQLException("NOT IMPLEMENTED.");
    }

    public void setLoginTimeout(int param) throws SQLException {
        throw new SQLException("NOT IMPLEMENTED.");
    }

    public int getLoginTimeout() throws SQLException {
        throw new SQLException("NOT IMPLEMENTED.");
    }

    public Object unwrap(Class iface) throws SQLException {
        throw new SQLException("NOT IMPLEMENTED.");
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        throw new SQLException("NOT IMPLEMENTED.");
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("NOT IMPLEMENTED.");
    }
}
