/*
 * Hands out database sessions from one shared Hikari pool. Each session is one transaction on a
 * borrowed connection set to a given schema. The session ends with close, which commits or rolls
 * back and then returns the connection to the pool.
 */
package com.df.connectionPooling;

import java.sql.Connection;
import java.sql.SQLException;

import com.zaxxer.hikari.HikariDataSource;

public class Session {

    private static final HikariDataSource DATA_SOURCE = new HikariDataSource();

    static {
        // These settings are read once, when the class loads, so system properties set later do
        // not change the pool.
        DATA_SOURCE.setJdbcUrl(System.getProperty("df.db.url",
                "jdbc:mariadb://localhost:3306/"));
        DATA_SOURCE.setUsername(System.getProperty("df.db.user", "root"));
        DATA_SOURCE.setPassword(System.getProperty("df.db.password", ""));
        // Auto-commit is off, so writes persist only when close(true) commits them.
        DATA_SOURCE.setAutoCommit(false);
    }

    private final Connection connection;

    private Session(Connection connection) {
        this.connection = connection;
    }

    public static Session getSession(String schema, String user)
            throws SQLException {
        Connection connection = DATA_SOURCE.getConnection();
        connection.setCatalog(schema);
        return new Session(connection);
    }

    public Connection getConnection() {
        return connection;
    }

    public void close(boolean commit) throws SQLException {
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } finally {
            connection.close();
        }
    }
}
