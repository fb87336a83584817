package com.adventnet.ds.query;

/**
 * Stand-in for the host server's query API: a column of a table, "*" for all of them.
 */
public class Column {

    final String tableName;
    final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    String toSQL() {
        return tableName + "." + columnName;
    }
}
