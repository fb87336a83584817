/*
 * Holds the table names and constant values for alert profiles, and creates three foreign tables
 * on CSTORE_SERVER: profiles, their criteria rows, and profile-to-notification links, all joined
 * by PROFILE_ID. createNDRAlertTables is the only public entry point. It runs the three private
 * DDL builders in a fixed order, and because each statement uses IF NOT EXISTS, repeated calls
 * leave existing tables as they are.
 */
package com.adventnet.ndr.storage;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.logging.Logger;

public class NDRAlertStorageUtil {

    private static final Logger LOGGER = Logger.getLogger(NDRAlertStorageUtil.class.getName());

    public static final String NDR_ALERT_PROFILE_TABLE    = "NDR_AlertProfile";
    public static final String NDR_CRITERIA_TABLE         = "NDR_Criteria";
    public static final String NDR_NOTIFICATION_MAP_TABLE = "NDR_NotificationTemplate_Map";

    public static final String CRITERIA_TYPE_PROBLEM = "PROBLEM";
    public static final String CRITERIA_TYPE_ASSET   = "ASSET";

    /**
     * OPERATION_TYPE is declared VARCHAR(3), which fits both of these values; a longer operation
     * name would not fit that column.
     */
    public static final String OPERATION_AND = "AND";
    public static final String OPERATION_OR  = "OR";

    public static final long   ALL_PROBLEMS     = -1L;
    /**
     * Embedded as the SEVERITY column default, as OPERATION_AND is for OPERATION_TYPE. Because the
     * DDL uses IF NOT EXISTS, changing either constant affects only tables created afterwards.
     */
    public static final String DEFAULT_SEVERITY  = "Trouble";

    private static String createAlertProfileTable() {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_ALERT_PROFILE_TABLE + " ( "
                + "PROFILE_ID     BIGINT       NOT NULL,    "
                + "PROFILE_NAME   VARCHAR(255) NOT NULL,    "
                + "DESCRIPTION    VARCHAR(1000),    "
                + "IS_ENABLED     BOOLEAN      NOT NULL DEFAULT TRUE,    "
                + "SEVERITY       VARCHAR(50)  NOT NULL DEFAULT '" + DEFAULT_SEVERITY + "',    "
                + "CREATED_TIME   BIGINT       NOT NULL,    "
                + "MODIFIED_TIME  BIGINT       NOT NULL,    "
                + "OPERATION_TYPE VARCHAR(3)   NOT NULL DEFAULT '" + OPERATION_AND + "' "
                + ") "
                + " SERVER CSTORE_SERVER";
    }

    private static String createCriteriaTable() {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_CRITERIA_TABLE + " ( "
                + "PROFILE_ID     BIGINT      NOT NULL,    "
                + "CRITERIA_TYPE  VARCHAR(50) NOT NULL,    "
                + "CRITERIA_VALUE BIGINT      NOT NULL "
                + ") "
                + " SERVER CSTORE_SERVER";
    }

    private static String createNotificationMapTable() {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_NOTIFICATION_MAP_TABLE + " ( "
                + "PROFILE_ID      BIGINT       NOT NULL,    "
                + "NOTIFICATION_ID BIGINT       NOT NULL "
                + ") "
                + " SERVER CSTORE_SERVER";
    }

    /**
     * Any exception from the three statements is caught and logged, so the caller carries on. A
     * failure on one statement skips the statements after it. A later call runs all three again,
     * and the IF NOT EXISTS guards leave the tables that already exist untouched.
     */
    public static void createNDRAlertTables() {
        try {
            LOGGER.info("NDR Alert: creating tables and indexes...");

            DBQueryUtil.getInstance().executeUpdate(createAlertProfileTable(), null);
            DBQueryUtil.getInstance().executeUpdate(createCriteriaTable(), null);
            DBQueryUtil.getInstance().executeUpdate(createNotificationMapTable(), null);

            LOGGER.info("NDR Alert: tables ready.");
        } catch(Exception ex) {
            LOGGER.info("NDR Alert: table creation failed ");
            ex.printStackTrace();
        }
    }
}
