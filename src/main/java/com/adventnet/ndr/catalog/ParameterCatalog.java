/*
 * The single instance fills a fresh map on reinit and publishes it only if the whole read
 * succeeds. get reads from whichever map is current, and clear drops the map so isInit turns
 * false. updateDB writes values to the table but leaves the held map as it is, so get sees new
 * values only after a reinit.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.meta.Parameter;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The NDR settings of table NDR_Parameters, held in memory by name.
 */
public class ParameterCatalog implements Catalog {

    public static final String PARAMETER_TABLE = "NDR_Parameters";

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.catalog");
    private static final ParameterCatalog INSTANCE = new ParameterCatalog();

    /** Null until reinit reads the table, and again after clear. */
    private volatile ConcurrentHashMap<String, Parameter> parameters = null;

    public static ParameterCatalog getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isInit() {
        return parameters != null;
    }

    @Override
    public void reinit() {
        ConcurrentHashMap<String, Parameter> read = new ConcurrentHashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("select PARAMETER, PARAMVALUE from " + PARAMETER_TABLE)) {
            while (rs.next()) {
                // Each name appears once, because PARAMETER is the table's primary key.
                read.put(rs.getString(1), new Parameter(rs.getString(1), rs.getString(2)));
            }
            // This is reached only after every row has been read. On failure, the previous map
            // stays, which is still null before the first successful read.
            parameters = read;
        } catch (Exception ex) {
            LOGGER.warning("NDR parameters could not be read: " + ex);
        }
    }

    @Override
    public void clear() {
        parameters = null;
    }

    public Parameter get(String name) {
        // Copying the map to a local first means a clear that runs between the null check and the
        // lookup cannot cause a NullPointerException.
        ConcurrentHashMap<String, Parameter> held = parameters;
        return held == null ? null : held.get(name);
    }

    public void updateDB(Parameter[] params) {
        for (Parameter param : params) {
            // One update per parameter. A name that has no row updates nothing, and the row count
            // returned is ignored.
            DBQueryUtil.getInstance().executeUpdate("update " + PARAMETER_TABLE + " set PARAMVALUE = ? where PARAMETER = ?",
                    Arrays.asList(param.getValue(), param.getName()));
        }
    }
}
