/*
 * Starting the engine creates the alert tables and sets nextEventTime to now, so only events
 * reported after the start are matched, and then schedules raiseAlerts. Stopping waits for a pass
 * still running and then runs one last pass on the caller's thread. Each pass reads the enabled
 * profiles with their criteria and notification ids, then the events reported in the half-open
 * window from nextEventTime up to toTime. For each event it finds the rule and asset and logs one
 * line per matching profile. nextEventTime advances only when the whole pass succeeds, so a failed
 * pass leaves its window to the next one.
 */
package com.adventnet.ndr.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.storage.NDRAlertStorageUtil;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Once a minute matches the events reported since the previous pass against every enabled alert
 * profile and raises an alert, a line of the NDR log, for each match.
 */
public class NDRAlertService {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.alert");
    private static ScheduledExecutorService alertEngine = null;
    /** Events reported from this time on are matched by the next pass. */
    private static long nextEventTime = 0;

    /**
     * Each criteria row holds CRITERIA_TYPE and CRITERIA_VALUE in that order. notificationIds is
     * the single-column list exactly as it was returned.
     */
    private record Profile(long id, String name, String severity, String operation, List<Object[]> criteria, List notificationIds) {}

    public static synchronized void startNDRAlertEngine() {
        if (alertEngine == null) {
            NDRAlertStorageUtil.createNDRAlertTables();
            // nextEventTime is set before scheduling, so the first pass already has its lower
            // bound.
            nextEventTime = System.currentTimeMillis();
            alertEngine = Executors.newSingleThreadScheduledExecutor();
            alertEngine.scheduleWithFixedDelay(NDRAlertService::raiseAlerts, 1, 1, TimeUnit.MINUTES);
        }
    }

    public static synchronized void stopNDRAlertEngine() {
        if (alertEngine != null) {
            alertEngine.shutdown();
            try {
                alertEngine.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The field is cleared before the final pass, so a later start goes through table
            // creation and scheduling again.
            alertEngine = null;
            raiseAlerts();
        }
    }

    private static void raiseAlerts() {
        // Adding 1 lets the exclusive upper bound include events reported at exactly this
        // millisecond. If now is 1000, the window ends at 1000 inclusive and the next one starts
        // at 1001, so consecutive windows leave no gap.
        long toTime = System.currentTimeMillis() + 1;
        // Profiles, criteria, events and resource lookups share this one connection, which closes
        // when the pass ends.
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            List<Profile> profiles = new ArrayList<>();
            // Profiles are read in PROFILE_ID order, so the alerts for one event are logged in
            // that order.
            for (Object[] p : query(con, "select PROFILE_ID, PROFILE_NAME, SEVERITY, OPERATION_TYPE from " + NDRAlertStorageUtil.NDR_ALERT_PROFILE_TABLE
                    + " where IS_ENABLED order by PROFILE_ID")) {
                // The casts expect the driver to return Long and String for these columns. Any
                // other type throws ClassCastException, which ends the pass through the catch
                // below.
                profiles.add(new Profile((Long) p[0], (String) p[1], (String) p[2], (String) p[3],
                        query(con, "select CRITERIA_TYPE, CRITERIA_VALUE from " + NDRAlertStorageUtil.NDR_CRITERIA_TABLE + " where PROFILE_ID = ?", p[0]),
                        DBQueryUtil.getInstance().executeQueryForSingleColumn("select NOTIFICATION_ID from " + NDRAlertStorageUtil.NDR_NOTIFICATION_MAP_TABLE
                                + " where PROFILE_ID = ? order by NOTIFICATION_ID", Collections.singletonList(p[0]))));
            }
            for (Object[] event : query(con, "select EVENT_ID, RULEMAP_ID from " + NDRStorageUtil.NDR_EVENT_TABLE
                    + " where REPORTED_TIME >= ? and REPORTED_TIME < ? order by EVENT_ID", nextEventTime, toTime)) {
                Long ruleID = NDRStorageUtil.getRuleIDForRuleMapID((Long) event[1]);
                List<Object[]> asset = query(con, "select ASSET_ID from " + NDRStorageUtil.NDR_RESOURCE_TABLE + " where RESOURCE_ID = ?",
                        NDRStorageUtil.getResourceIDForRuleMapID((Long) event[1]));
                // An event with no resource row gets a null asset, so only problem criteria can
                // match it.
                Long assetID = asset.isEmpty() ? null : (Long) asset.get(0)[0];
                for (Profile profile : profiles) {
                    if (matches(profile, ruleID, assetID)) {
                        LOGGER.info("NDR Alert: profile " + profile.name() + " (" + profile.id() + "), severity " + profile.severity() + ", event " + event[0]
                                + ", rule " + ruleID + ", asset " + assetID + ", notifications " + profile.notificationIds());
                    }
                }
            }
            // Reached only after every event has been handled.
            nextEventTime = toTime;
        } catch (Exception ex) {
            // Catching here keeps the scheduled task running and leaves nextEventTime where it
            // was.
            LOGGER.log(Level.SEVERE, "NDR Alert: pass failed", ex);
        }
    }

    /**
     * AND: every criteria type of the profile has a matching row; OR: any row matches. A profile
     * with no criteria matches nothing.
     */
    private static boolean matches(Profile profile, Long ruleID, Long assetID) {
        // types collects the distinct criteria types of the profile, and matched collects those
        // that at least one row satisfied.
        Set<Object> types = new HashSet<>();
        Set<Object> matched = new HashSet<>();
        for (Object[] criteria : profile.criteria()) {
            long value = (Long) criteria[1];
            types.add(criteria[0]);
            // Within one type, any row is enough. For example, an AND profile with problem 5,
            // problem 6 and asset 9 matches an event with rule 5 and asset 9. With asset 8
            // instead, matched holds only the problem type, which differs from types, so it does
            // not match.
            if (NDRAlertStorageUtil.CRITERIA_TYPE_PROBLEM.equals(criteria[0]) ? value == ruleID || value == NDRAlertStorageUtil.ALL_PROBLEMS
                    : NDRAlertStorageUtil.CRITERIA_TYPE_ASSET.equals(criteria[0]) && assetID != null && value == assetID) {
                matched.add(criteria[0]);
            }
        }
        // Any operation other than OPERATION_OR is treated as AND.
        return NDRAlertStorageUtil.OPERATION_OR.equals(profile.operation()) ? !matched.isEmpty() : !types.isEmpty() && matched.equals(types);
    }

    /**
     * Binds the parameters by position, starting at 1. It returns each row as an array of all its
     * columns in select order and reads every row before the statement closes.
     */
    private static List<Object[]> query(Connection con, String sql, Object... params) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int c = 0; c < row.length; c++) {
                        row[c] = rs.getObject(c + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
