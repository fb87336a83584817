package com.adventnet.netflow.utils;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;

/**
 * Stand-in for the host server's DBDumpUtil: loads a delimited file into a table through
 * PostgreSQL's COPY ... FROM STDIN on the given connection.
 */
public class DBDumpUtil {

    private static final DBDumpUtil INSTANCE = new DBDumpUtil();

    public static DBDumpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * columns is a parenthesised column list or null for all columns; nullString, when given, is
     * the text that stands for SQL NULL. Returns the count of rows loaded.
     */
    public long loadPSqlTable(String filePath, String tableName, String delimiter, Connection con, String columns, String nullString) throws Exception {
        String sql = "COPY " + tableName + (columns == null ? "" : " " + columns)
                + " FROM STDIN WITH (DELIMITER " + quote(delimiter) + (nullString == null ? "" : ", NULL " + quote(nullString)) + ")";
        try (Reader reader = new FileReader(filePath)) {
            return new CopyManager(con.unwrap(BaseConnection.class)).copyIn(sql, reader);
        }
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
