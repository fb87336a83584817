package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's persistence API: runs a query as a parameterised SELECT through
 * RelationalAPI.
 */
public class DataAccess {

    public static DataObject get(SelectQueryImpl query) throws SQLException {
        List<Row> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(query.toSQL())) {
            List<Object> params = query.getParameters();
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Row row = new Row();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        row.values.put(meta.getColumnName(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return new DataObject(query.getTableName(), rows);
    }
}
