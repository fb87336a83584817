package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the host server's RelationalAPI: opens JDBC connections to the database named by
 * the system property ndr.db.url (default: the local PostgreSQL that stubs/localdb.sh starts).
 */
public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("ndr.db.url", "jdbc:postgresql://127.0.0.1:55432/ndr?user=postgres"));
    }
}
