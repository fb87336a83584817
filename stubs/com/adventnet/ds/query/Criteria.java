package com.adventnet.ds.query;

/**
 * Stand-in for the host server's query API: a condition on one column. Only the comparator the
 * module uses is here: IN (8) over an array of values.
 */
public class Criteria {

    public static final int IN = 8;

    final Column column;
    final Object[] values;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != IN) {
            throw new UnsupportedOperationException("Comparator " + comparator + " is not in the stand-in");
        }
        this.column = column;
        this.values = (Object[]) value;
    }
}
