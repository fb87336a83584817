package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host server's query API: a SELECT of columns of one table with an optional
 * criterion, turned into parameterised SQL.
 */
public class SelectQueryImpl {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return table.name;
    }

    public String toSQL() {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL());
        }
        sql.append(" FROM ").append(table.name);
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.column.toSQL())
               .append(" IN (").append(String.join(", ", Collections.nCopies(criteria.values.length, "?"))).append(")");
        }
        return sql.toString();
    }

    public List<Object> getParameters() {
        return criteria == null ? Collections.emptyList() : Arrays.asList(criteria.values);
    }
}
