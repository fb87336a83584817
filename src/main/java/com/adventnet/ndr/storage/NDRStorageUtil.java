/*
 * Defines the table names used by the NDR storage code and builds CREATE FOREIGN TABLE statements
 * for them, all on CSTORE_SERVER and all guarded by IF NOT EXISTS. createNDRCstoreTables creates
 * the resource, rule-map, event, offender, victim, asset, metatable, temporary and staging tables.
 * createNDRAssetCstoreTables creates the asset traffic, app and peer tables, seeds their metatable
 * and adds the aggregation tracker. The three private name arrays drive that creation, the seed
 * rows and the lookup in getCreateDDLForTable. The class also packs a resource ID and a rule ID
 * into one rule-map ID and splits it back apart.
 */
package com.adventnet.ndr.storage;

import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

public class NDRStorageUtil {


    public static final Long MEMORY_ROW_THRESHOLD = NDRLongUtil.getInstance().getCachedLong(1000000L); // 10 lakh
    public static final Long DB_ROW_THRESHOLD = NDRLongUtil.getInstance().getCachedLong(100000000L); // 10 crore

    public static final String NDR_EVENT_OFFENDERS_TABLE = "NDR_Event_Offenders";
    public static final String NDR_EVENT_VICTIMS_TABLE = "NDR_Event_Victims";
    public static final String NDR_RESOURCE_TABLE = "NDR_Resource";
    public static final String NDR_RULEMAP_TABLE = "NDR_RuleMap";
    public static final String NDR_EVENT_TABLE = "NDR_Event";
    public static final String NDR_RAW_METATABLE = "NDR_RawMetatable";
    public static final String NDR_RAW_TABLEPREFIX = "NDR_RawEvent_";

    public static final String NDR_ASSETS_HISTORY_RAW_METATABLE = "NDR_Asset_Metatable";
    public static final String NDR_ASSETS_HISTORY_RAW_TABLE = "NDR_AssetHistory";
    public static final String NDR_ASSETS_HISTORY_RAW_TABLEPREFIX = "NDR_AssetHistory_";
    // Asset master table
    public static final String NDR_ASSET_TABLE = "NDR_Assets";
    
    public static final String NDR_ASSET_LASTSEEN_STAGING = "NDR_Asset_LastSeen_Staging";
    public static final String NDR_TEMP_OFFENDERCOUNT_TABLE = "NDR_TEMP_OFFENDERCOUNT_TABLE";
    public static final String NDR_TEMP_TOTALVALUE_TABLE = "NDR_TEMP_TOTALVALUE_TABLE";
    public static final String NDR_TEMP_TIME_TABLE = "NDR_TEMP_TIME_TABLE";

    // ===== Asset Aggregation Tables =====
    public static final String NDR_ASSET_AGG_METATABLE = "NDR_Asset_AggMetatable";

    // Asset traffic and app tables
    public static final String NDR_ASSET_TRAFFIC_IN_TABLE = "NDR_AssetTrafficIn5Min";
    public static final String NDR_ASSET_TRAFFIC_OUT_TABLE = "NDR_AssetTrafficOut5Min";
    public static final String NDR_ASSET_APP_IN_TABLE = "NDR_AssetAppIn5Min";
    public static final String NDR_ASSET_APP_OUT_TABLE = "NDR_AssetAppOut5Min";
    public static final String NDR_ASSET_TRAFFIC_IN_HOURLY_TABLE = "NDR_AssetTrafficInHourly";
    public static final String NDR_ASSET_TRAFFIC_OUT_HOURLY_TABLE = "NDR_AssetTrafficOutHourly";
    public static final String NDR_ASSET_APP_IN_HOURLY_TABLE = "NDR_AssetAppInHourly";
    public static final String NDR_ASSET_APP_OUT_HOURLY_TABLE = "NDR_AssetAppOutHourly";
    public static final String NDR_ASSET_TRAFFIC_IN_6HOUR_TABLE = "NDR_AssetTrafficIn6Hour";
    public static final String NDR_ASSET_TRAFFIC_OUT_6HOUR_TABLE = "NDR_AssetTrafficOut6Hour";
    public static final String NDR_ASSET_APP_IN_6HOUR_TABLE = "NDR_AssetAppIn6Hour";
    public static final String NDR_ASSET_APP_OUT_6HOUR_TABLE = "NDR_AssetAppOut6Hour";
    public static final String NDR_ASSET_TRAFFIC_IN_24HOUR_TABLE = "NDR_AssetTrafficIn24Hour";
    public static final String NDR_ASSET_TRAFFIC_OUT_24HOUR_TABLE = "NDR_AssetTrafficOut24Hour";
    public static final String NDR_ASSET_APP_IN_24HOUR_TABLE = "NDR_AssetAppIn24Hour";
    public static final String NDR_ASSET_APP_OUT_24HOUR_TABLE = "NDR_AssetAppOut24Hour";
    public static final String NDR_ASSET_TRAFFIC_IN_WEEKLY_TABLE = "NDR_AssetTrafficInWeekly";
    public static final String NDR_ASSET_TRAFFIC_OUT_WEEKLY_TABLE = "NDR_AssetTrafficOutWeekly";
    public static final String NDR_ASSET_APP_IN_WEEKLY_TABLE = "NDR_AssetAppInWeekly";
    public static final String NDR_ASSET_APP_OUT_WEEKLY_TABLE = "NDR_AssetAppOutWeekly";

    public static final String NDR_AGGREGATION_TRACKER_TABLE = "NDRAggregationTracker";

    // Asset peer tables
    public static final String NDR_ASSET_PEER_IN_TABLE = "NDR_AssetPeerIn5Min";
    public static final String NDR_ASSET_PEER_OUT_TABLE = "NDR_AssetPeerOut5Min";
    public static final String NDR_ASSET_PEER_IN_HOURLY_TABLE = "NDR_AssetPeerInHourly";
    public static final String NDR_ASSET_PEER_OUT_HOURLY_TABLE = "NDR_AssetPeerOutHourly";
    public static final String NDR_ASSET_PEER_IN_6HOUR_TABLE = "NDR_AssetPeerIn6Hour";
    public static final String NDR_ASSET_PEER_OUT_6HOUR_TABLE = "NDR_AssetPeerOut6Hour";
    public static final String NDR_ASSET_PEER_IN_24HOUR_TABLE = "NDR_AssetPeerIn24Hour";
    public static final String NDR_ASSET_PEER_OUT_24HOUR_TABLE = "NDR_AssetPeerOut24Hour";
    public static final String NDR_ASSET_PEER_IN_WEEKLY_TABLE = "NDR_AssetPeerInWeekly";
    public static final String NDR_ASSET_PEER_OUT_WEEKLY_TABLE = "NDR_AssetPeerOutWeekly";

    /**
     * Ten traffic tables, listed as in/out pairs for each granularity: 5-minute, hourly, 6-hour,
     * 24-hour and weekly. A name left out of this array is not created, not seeded in the
     * metatable and not resolved by getCreateDDLForTable.
     */
    private static final String[] NDR_ASSET_TRAFFIC_TABLES = {
        NDR_ASSET_TRAFFIC_IN_TABLE, NDR_ASSET_TRAFFIC_OUT_TABLE,
        NDR_ASSET_TRAFFIC_IN_HOURLY_TABLE, NDR_ASSET_TRAFFIC_OUT_HOURLY_TABLE,
        NDR_ASSET_TRAFFIC_IN_6HOUR_TABLE, NDR_ASSET_TRAFFIC_OUT_6HOUR_TABLE,
        NDR_ASSET_TRAFFIC_IN_24HOUR_TABLE, NDR_ASSET_TRAFFIC_OUT_24HOUR_TABLE,
        NDR_ASSET_TRAFFIC_IN_WEEKLY_TABLE, NDR_ASSET_TRAFFIC_OUT_WEEKLY_TABLE
    };

    /**
     * Uses the same in/out, per-granularity layout as the traffic list, here for the app tables.
     * The order of this array sets both the creation order and the order of the seed rows.
     */
    private static final String[] NDR_ASSET_APP_TABLES = {
        NDR_ASSET_APP_IN_TABLE, NDR_ASSET_APP_OUT_TABLE,
        NDR_ASSET_APP_IN_HOURLY_TABLE, NDR_ASSET_APP_OUT_HOURLY_TABLE,
        NDR_ASSET_APP_IN_6HOUR_TABLE, NDR_ASSET_APP_OUT_6HOUR_TABLE,
        NDR_ASSET_APP_IN_24HOUR_TABLE, NDR_ASSET_APP_OUT_24HOUR_TABLE,
        NDR_ASSET_APP_IN_WEEKLY_TABLE, NDR_ASSET_APP_OUT_WEEKLY_TABLE
    };

    /**
     * Peer tables in the same layout. Together the three arrays supply the 30 tables that
     * insertQueryForNDRAssetMetaTable seeds, 10 from each array.
     */
    private static final String[] NDR_ASSET_PEER_TABLES = {
        NDR_ASSET_PEER_IN_TABLE, NDR_ASSET_PEER_OUT_TABLE,
        NDR_ASSET_PEER_IN_HOURLY_TABLE, NDR_ASSET_PEER_OUT_HOURLY_TABLE,
        NDR_ASSET_PEER_IN_6HOUR_TABLE, NDR_ASSET_PEER_OUT_6HOUR_TABLE,
        NDR_ASSET_PEER_IN_24HOUR_TABLE, NDR_ASSET_PEER_OUT_24HOUR_TABLE,
        NDR_ASSET_PEER_IN_WEEKLY_TABLE, NDR_ASSET_PEER_OUT_WEEKLY_TABLE
    };

    private static String getCreateQueryForResourceTable() {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_RESOURCE_TABLE
                + " ( RESOURCE_ID bigint NOT NULL, ASSET_ID bigint NOT NULL, RESOURCE_CONTEXT_ID bigint NOT NULL, ADDED_TIME bigint NOT NULL ) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForRuleMapTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_RULEMAP_TABLE
                + " ( RULEMAP_ID bigint NOT NULL, RESOURCE_ID bigint NOT NULL, RULE_ID bigint NOT NULL, MIN_THRESHOLD bigint NOT NULL DEFAULT 0, DEVIATION bigint NOT NULL DEFAULT 0, STATUS boolean NOT NULL default true) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForEventsTable()
    {
        // The score columns and the *_UPDATED_TIME columns default to 0, so an insert may omit
        // them. MIN_TIME, MAX_TIME, AGGREGATION, TOTAL_VALUE and the other columns have no default
        // and must be supplied.
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_EVENT_TABLE
                + " ( EVENT_ID bigint NOT NULL, REPORTED_TIME bigint NOT NULL, THRESHOLD bigint NOT NULL, RULEMAP_ID bigint NOT NULL, STATUS varchar(20) NOT NULL, RULE_ASSET_SCORE bigint NOT NULL DEFAULT 0, OFFENDER_THRESHOLD_SCORE bigint NOT NULL DEFAULT 0, SCORE_UPDATED_TIME bigint NOT NULL DEFAULT 0, OFFENDER_UPDATED_TIME bigint NOT NULL DEFAULT 0, VICTIM_UPDATED_TIME bigint NOT NULL DEFAULT 0, MIN_TIME bigint NOT NULL, MAX_TIME bigint NOT NULL, OFFENDER_VICTIM_TYPE bigint NOT NULL, AGGREGATION varchar(10) NOT NULL, TOTAL_VALUE bigint NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDREventOffendersTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_EVENT_OFFENDERS_TABLE
                + " ( EVENT_ID bigint NOT NULL, NAME varchar(100) NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDREventVictimsTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_EVENT_VICTIMS_TABLE
                + " ( EVENT_ID bigint NOT NULL, NAME varchar(100) NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDRTempOffenderCountTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_TEMP_OFFENDERCOUNT_TABLE
                + " ( EVENT_ID bigint NOT NULL, OFFENDER_COUNT bigint NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDRTempTotalValueTable()
    {
        // TOTAL_VALUE here, like MIN_TIME and MAX_TIME in the time table, has the same name and
        // type as a column of NDR_Event, keyed by the same EVENT_ID.
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_TEMP_TOTALVALUE_TABLE
                + " ( EVENT_ID bigint NOT NULL, TOTAL_VALUE bigint NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDRTempTimeTable()
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_TEMP_TIME_TABLE
                + " ( EVENT_ID bigint NOT NULL, MIN_TIME bigint NOT NULL, MAX_TIME bigint NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDRRawMetaTable()
    {
        // Rows pair a START_INDEX/END_INDEX range with a table name. The raw event tables
        // themselves are not created by createNDRCstoreTables; their DDL comes from
        // getCreateQueryForNDRRawEvent.
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_RAW_METATABLE
                + " ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL ) "
                + " SERVER CSTORE_SERVER";
    }

    /**
     * Builds DDL for a raw event table whose name the caller chooses. The method is
     * package-private, so only classes in this package can call it. The name is concatenated into
     * the SQL unquoted, so it must be a valid identifier.
     */
    static String getCreateQueryForNDRRawEvent(String rawtablename)
    {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + rawtablename
                + " ( RAW_UID bigint NOT NULL, ROUTER_ID bigint NOT NULL, EVENT_TIME bigint NOT NULL, SRC_NAME varchar(100) NOT NULL, DST_NAME varchar(100) NOT NULL, ACTUAL_VALUE bigint NOT NULL, RULEMAP_ID bigint NOT NULL ) "
                + " SERVER CSTORE_SERVER";
    }

    /**
     * Runs twelve CREATE statements in a fixed order, and the IF NOT EXISTS guards let it be rerun
     * without altering tables that already exist. Unlike createNDRAlertTables, it has no exception
     * handling of its own.
     */
    public static void createNDRCstoreTables() {
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForResourceTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForRuleMapTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForEventsTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDRRawMetaTable(), null);
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForAssetTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDRAssetRawMetaTbl(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDRTempOffenderCountTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDRTempTotalValueTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDRTempTimeTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDREventOffendersTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDREventVictimsTable(), null);
        DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForAssetLastSeenStagingTable(), null);
    }

    /**
     * The metatable must exist before the seed INSERT, and that INSERT runs only after all 30 data
     * tables have been created. The aggregation tracker comes last, and its DDL refers to none of
     * the other tables.
     */
    public static void createNDRAssetCstoreTables() {

        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDRAssetMetatable(), null);

        for (String tableName : NDR_ASSET_TRAFFIC_TABLES) {
            DBQueryUtil.getInstance().executeUpdate(getCreateQueryForAssetTrafficTable(tableName), null);
        }

        for (String tableName : NDR_ASSET_APP_TABLES) {
            DBQueryUtil.getInstance().executeUpdate(getCreateQueryForAssetAppTable(tableName), null);
        }

        for (String tableName : NDR_ASSET_PEER_TABLES) {
            DBQueryUtil.getInstance().executeUpdate(getCreateQueryForAssetPeerTable(tableName), null);
        }

        // Insert Asset_AggMetatable entries for all tables
        DBQueryUtil.getInstance().executeUpdate(insertQueryForNDRAssetMetaTable(), null);

        // Create Aggregation Tracker table
        DBQueryUtil.getInstance().executeUpdate(getCreateQueryForNDRAggregationTracker(), null);
    }

    /**
     * Packs two IDs into one by shifting the resource ID six decimal digits left: resource 7 and
     * rule 42 give 7 * 1000000 + 42 = 7000042. The two split methods below recover both values
     * only when ruleID is between 0 and 999999, since a larger rule spills into the resource part.
     * A resourceID above about 9.2 × 10^12 overflows long, and null arguments fail on unboxing.
     */
    public static Long getRuleMapIDForResourceAndRule(Long resourceID, Long ruleID)
    {
        return NDRLongUtil.getInstance().getCachedLong(resourceID * 1000000L + ruleID);
    }

    /**
     * Keeps the low six decimal digits: 7000042 % 1000000 = 42. For a negative ruleMapID the
     * result is zero or negative, because Java's % takes the sign of the dividend.
     */
    public static Long getRuleIDForRuleMapID(Long ruleMapID)
    {
        return NDRLongUtil.getInstance().getCachedLong(ruleMapID % 1000000L);
    }


    /**
     * Integer division drops the rule part: 7000042 / 1000000 = 7.
     */
    public static Long getResourceIDForRuleMapID(Long ruleMapID) {
        return NDRLongUtil.getInstance().getCachedLong(ruleMapID / 1000000L);
    }


    /**
     * Public DDL for an asset history raw table whose name the caller supplies, concatenated
     * unquoted. RESOLVED_BY defaults to 0, and every other column must be given on insert.
     */
    public static String getCreateQueryForNDRAssetHisRawTbl(String tablename) {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + tablename
                + " ( RAW_UID bigint NOT NULL, ASSET_ID bigint NOT NULL, IP_ID bigint NOT NULL, MAC_ID bigint NOT NULL, FIRST_SEEN bigint NOT NULL, LAST_SEEN bigint NOT NULL, RESOLVED_BY BIGINT NOT NULL DEFAULT 0) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDRAssetRawMetaTbl() {
        // Unlike NDR_RawMetatable, this metatable names its table column RAW_TABLENAME rather than
        // LOOKUP_TABLENAME.
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_ASSETS_HISTORY_RAW_METATABLE
                + " ( START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, RAW_TABLENAME varchar(100) NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForAssetTable() {
        // LAST_SEEN defaults to -1, IS_CRITICAL_ASSET and USER_MODIFIED default to false, and OS
        // and DEVICE_TYPE default to NULL. ASSET_ID, HOST_NAME, DISPLAY_NAME and ADDED_TIME must
        // be set on insert.
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_ASSET_TABLE + " ( "
                + "ASSET_ID BIGINT NOT NULL, "
                + "HOST_NAME VARCHAR(255) NOT NULL, "
                + "DISPLAY_NAME VARCHAR(255) NOT NULL,"
                + "IS_CRITICAL_ASSET BOOLEAN NOT NULL DEFAULT FALSE, "
                + "USER_MODIFIED BOOLEAN NOT NULL DEFAULT FALSE, "
                + "OS VARCHAR(255) DEFAULT NULL, "
                + "DEVICE_TYPE VARCHAR(255) DEFAULT NULL, "
                + "ADDED_TIME BIGINT NOT NULL, "
                + "LAST_SEEN BIGINT NOT NULL DEFAULT -1 ) " +
                " SERVER CSTORE_SERVER";
    }

    private static String getCreateQueryForNDRAssetMetatable() {
        // No column has a default. The seed INSERT fills all five, and any other writer must do
        // the same.
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_ASSET_AGG_METATABLE
                + " ( TABLE_NAME varchar(100) NOT NULL, START_INDEX bigint NOT NULL, END_INDEX bigint NOT NULL, LOOKUP_TABLENAME varchar(100) NOT NULL, ARCHIVED_ID bigint NOT NULL ) "
                + " SERVER CSTORE_SERVER";
    }

    /**
     * Times here are SQL timestamp columns, unlike the millisecond bigint times used by the event,
     * asset and metatable rows.
     */
    private static String getCreateQueryForAssetTrafficTable(String tablename) {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + tablename
                + " ( ID bigint NOT NULL, "
                + "ASSET_ID bigint NOT NULL, "
                + "OCTETS bigint NOT NULL, "
                + "PACKETS bigint NOT NULL, "
                + "FLOW_START_TIME timestamp NOT NULL, "
                + "FLOW_END_TIME timestamp NOT NULL, "
                + "MIN_OCTETS bigint NOT NULL, "
                + "MAX_OCTETS bigint NOT NULL, "
                + "AVG_OCTETS bigint NOT NULL, "
                + "COLLECTION_TIME timestamp NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    /**
     * Same shape as the traffic tables with APP_ID and NBAR_APP_ID added, both declared int rather
     * than bigint.
     */
    private static String getCreateQueryForAssetAppTable(String tablename) {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + tablename
                + " ( ID bigint NOT NULL, "
                + "ASSET_ID bigint NOT NULL, "
                + "APP_ID int NOT NULL, "
                + "NBAR_APP_ID int NOT NULL, "
                + "OCTETS bigint NOT NULL, "
                + "PACKETS bigint NOT NULL, "
                + "FLOW_START_TIME timestamp NOT NULL, "
                + "FLOW_END_TIME timestamp NOT NULL, "
                + "MIN_OCTETS bigint NOT NULL, "
                + "MAX_OCTETS bigint NOT NULL, "
                + "AVG_OCTETS bigint NOT NULL, "
                + "COLLECTION_TIME timestamp NOT NULL) "
                + " SERVER CSTORE_SERVER";
    }

    // PEER_ADDR_ID holds the peer IP address as inet; PEER_ASSET_ID is the peer's asset id
    private static String getCreateQueryForAssetPeerTable(String tablename) {
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + tablename
                + " ( ID bigint NOT NULL, "
                + "ASSET_ID bigint NOT NULL, "
                + "PEER_ADDR_ID inet NOT NULL default '0.0.0.0', "
                + "PEER_ASSET_ID bigint NOT NULL, "
                + "OCTETS bigint NOT NULL, "
                + "PACKETS bigint NOT NULL, "
                + "FLOW_START_TIME timestamp NOT NULL, "
                + "FLOW_END_TIME timestamp NOT NULL, "
                + "COLLECTION_TIME timestamp NOT NULL ) "
                + " SERVER CSTORE_SERVER";
    }

    /**
     * Returns the CREATE DDL for the given asset traffic, app or peer table,
     * or null if the name is not one of those tables.
     */
    public static String getCreateDDLForTable(String tableName) {
        // Searches the arrays in the order traffic, app, peer and returns on the first match.
        // Names are compared case-sensitively with equals, and a null tableName matches nothing.
        for (String t : NDR_ASSET_TRAFFIC_TABLES) {
            if (t.equals(tableName)) {
                return getCreateQueryForAssetTrafficTable(tableName);
            }
        }
        for (String t : NDR_ASSET_APP_TABLES) {
            if (t.equals(tableName)) {
                return getCreateQueryForAssetAppTable(tableName);
            }
        }
        for (String t : NDR_ASSET_PEER_TABLES) {
            if (t.equals(tableName)) {
                return getCreateQueryForAssetPeerTable(tableName);
            }
        }
        return null;
    }

    private static String insertQueryForNDRAssetMetaTable() {
        // One open entry (END_INDEX -1) per aggregation table, starting at the current time
        long currentTime = System.currentTimeMillis();
        String[][] allTableGroups = {
            NDR_ASSET_TRAFFIC_TABLES,
            NDR_ASSET_APP_TABLES,
            NDR_ASSET_PEER_TABLES
        };
        StringBuilder sb = new StringBuilder("INSERT INTO " + NDR_ASSET_AGG_METATABLE
                + " (TABLE_NAME, START_INDEX, END_INDEX, LOOKUP_TABLENAME, ARCHIVED_ID) VALUES ");
        // first suppresses the separator only before the first tuple, so the VALUES list is
        // comma-joined with no leading or trailing comma.
        boolean first = true;
        for (String[] group : allTableGroups) {
            for (String tableName : group) {
                if (!first) sb.append(", ");
                // Each tuple repeats the name as both TABLE_NAME and LOOKUP_TABLENAME, with
                // END_INDEX and ARCHIVED_ID set to -1, for example ('NDR_AssetTrafficIn5Min',
                // <now>, -1, 'NDR_AssetTrafficIn5Min', -1). The names come from the constant
                // arrays, so they are quoted without escaping.
                sb.append("('").append(tableName).append("', ")
                  .append(currentTime).append(", -1, '")
                  .append(tableName).append("', -1)");
                first = false;
            }
        }
        return sb.toString();
    }

    private static String getCreateQueryForNDRAggregationTracker() {
        // LAST_PROCESSED_UID defaults to 0. No rows are inserted here, so the table starts empty.
        return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_AGGREGATION_TRACKER_TABLE
                + " ( RAW_TABLE_NAME VARCHAR(100) NOT NULL, AGGREGATION_TYPE VARCHAR(50) NOT NULL, LAST_PROCESSED_UID BIGINT NOT NULL DEFAULT 0 ) "
                + " SERVER CSTORE_SERVER";
    }
    
    private static String getCreateQueryForAssetLastSeenStagingTable() {
    	 // Holds only ASSET_ID and LAST_SEEN pairs, with the same column names and bigint types as
    	 // those columns in NDR_Assets.
    	 return "CREATE FOREIGN TABLE IF NOT EXISTS " + NDR_ASSET_LASTSEEN_STAGING
                 + " ( ASSET_ID bigint NOT NULL, LAST_SEEN bigint NOT NULL) "
                 + " SERVER CSTORE_SERVER";
    }
}
