package com.adventnet.persistence;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host server's persistence API: the rows a query read from its table.
 */
public class DataObject {

    private final String tableName;
    private final List<Row> rows;

    DataObject(String tableName, List<Row> rows) {
        this.tableName = tableName;
        this.rows = rows;
    }

    public Iterator<Row> getRows(String tableName) {
        return this.tableName.equalsIgnoreCase(tableName) ? rows.iterator() : Collections.emptyIterator();
    }
}
