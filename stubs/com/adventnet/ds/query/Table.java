package com.adventnet.ds.query;

/**
 * Stand-in for the host server's query API: a table by name.
 */
public class Table {

    final String name;

    public Table(String name) {
        this.name = name;
    }
}
