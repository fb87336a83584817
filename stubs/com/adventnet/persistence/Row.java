package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host server's persistence API: one row, its columns found by name whatever
 * their case.
 */
public class Row {

    final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Object get(String columnName) {
        return values.get(columnName);
    }
}
