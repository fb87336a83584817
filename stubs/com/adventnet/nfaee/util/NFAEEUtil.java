package com.adventnet.nfaee.util;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.Arrays;

/**
 * Stand-in for the host server's NFAEEUtil: the roles come from the system properties
 * isCollectorServer and isReportingServer (default false), and collector settings are rows of
 * NFACentral_Properties.
 */
public class NFAEEUtil {

    private static final NFAEEUtil INSTANCE = new NFAEEUtil();

    public static NFAEEUtil getInstance() {
        return INSTANCE;
    }

    public void addOrUpdateInNFACentralPropertiesTable(long collID, String parameter, String value) {
        if (DBQueryUtil.getInstance().executeUpdate("update NFACentral_Properties set PARAMVALUE = ? where COLLECTOR_ID = ? and PARAMETER = ?",
                Arrays.asList(value, collID, parameter)) == 0) {
            DBQueryUtil.getInstance().executeUpdate("insert into NFACentral_Properties (COLLECTOR_ID, PARAMETER, PARAMVALUE) values (?, ?, ?)",
                    Arrays.asList(collID, parameter, value));
        }
    }

    public boolean isCollectorServer() {
        return Boolean.getBoolean("isCollectorServer");
    }

    public boolean isReportingServer() {
        return Boolean.getBoolean("isReportingServer");
    }
}
