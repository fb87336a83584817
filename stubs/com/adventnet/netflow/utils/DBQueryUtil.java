package com.adventnet.netflow.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host server's DBQueryUtil: runs SQL through RelationalAPI, binding the list's
 * values as the statement's parameters in order (null for none). A failing statement is logged
 * with its SQL.
 */
public class DBQueryUtil {

    private static final Logger LOGGER = Logger.getLogger(DBQueryUtil.class.getName());
    private static final DBQueryUtil INSTANCE = new DBQueryUtil();

    public static DBQueryUtil getInstance() {
        return INSTANCE;
    }

    /** Returns the count of rows changed, or -1 when the statement fails. */
    public int executeUpdate(String sql, List params) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "Failed: " + sql, ex);
            return -1;
        }
    }

    /** Returns the first column of every row, or null when the query fails. */
    public ArrayList executeQueryForSingleColumn(String sql, List params) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ArrayList<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "Failed: " + sql, ex);
            return null;
        }
    }

    /** Returns the first column of the first row, or 0 when there is none or the query fails. */
    public long getLong(String sql, List params) {
        ArrayList values = executeQueryForSingleColumn(sql, params);
        return values == null || values.isEmpty() || values.get(0) == null ? 0L : ((Number) values.get(0)).longValue();
    }

    private static PreparedStatement prepare(Connection con, String sql, List params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
