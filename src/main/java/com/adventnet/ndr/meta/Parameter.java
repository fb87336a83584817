/*
 * Holds a fixed name and a changeable value. The value is volatile, so a setValue on one thread is
 * seen by later getValue calls on other threads.
 */
package com.adventnet.ndr.meta;

/**
 * One named NDR setting, a row of the settings table.
 */
public class Parameter {

    private final String name;
    private volatile String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
