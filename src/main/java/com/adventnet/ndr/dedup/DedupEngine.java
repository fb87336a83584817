/*
 * One scheduled thread runs dedupRawEvents a minute after start, and again a minute after each
 * pass ends. shutdownDeDup waits for a pass still running and then runs one last pass on the
 * caller's thread. Each pass reads the tracker's last UID for the open raw table and takes the
 * window of rows above it up to the current maximum. It updates existing events, inserts new ones,
 * adds offenders and victims, and records the new maximum last. Both start and shutdown are
 * synchronized and check the field, so repeated calls neither create a second executor nor shut
 * down twice.
 */
package com.adventnet.ndr.dedup;

import com.adventnet.ndr.storage.NDRRawDumperThread;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Folds the raw events of the open raw table into events, once a minute: the rows of one rule map
 * belong to that rule map's event in NDR_Event, which widens its time range, grows its total and
 * records each source as an offender and each destination as a victim once. The last RAW_UID
 * folded is kept in NDRAggregationTracker, so no row is folded twice.
 */
public class DedupEngine {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");
    private static final String AGGREGATION_TYPE = "DEDUP";
    private static final DedupEngine INSTANCE = new DedupEngine();

    private ScheduledExecutorService dedupDumper = null;

    public static DedupEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void startDedupDumper() {
        if (dedupDumper == null) {
            dedupDumper = Executors.newSingleThreadScheduledExecutor();
            dedupDumper.scheduleWithFixedDelay(this::dedupRawEvents, 1, 1, TimeUnit.MINUTES);
        }
    }

    public synchronized void shutdownDeDup() {
        if (dedupDumper != null) {
            dedupDumper.shutdown();
            try {
                dedupDumper.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The field is cleared before the final pass, so a later startDedupDumper creates a
            // new executor.
            dedupDumper = null;
            dedupRawEvents();
        }
    }

    private void dedupRawEvents() {
        try {
            // With no open raw table yet there is nothing to fold.
            String rawTbl = NDRRawDumperThread.rawEventTbl;
            if (rawTbl == null) {
                return;
            }
            DBQueryUtil db = DBQueryUtil.getInstance();
            // The tracker is keyed by raw table and aggregation type. With no tracker row the
            // result is -1, so the first pass starts from RAW_UID 0.
            long lastUID = db.getLong("select coalesce(max(LAST_PROCESSED_UID), -1) from " + NDRStorageUtil.NDR_AGGREGATION_TRACKER_TABLE
                    + " where RAW_TABLE_NAME = ? and AGGREGATION_TYPE = ?", Arrays.asList(rawTbl, AGGREGATION_TYPE));
            // Rows that arrive during the pass are left to the next one.
            long maxUID = db.getLong("select coalesce(max(RAW_UID), ?) from " + rawTbl + " where RAW_UID > ?", Arrays.asList(lastUID, lastUID));
            // coalesce falls back to lastUID when no newer row exists. For example, with lastUID
            // 40 and nothing above 40, maxUID is 40 and the pass returns without writing anything.
            if (maxUID == lastUID) {
                return;
            }
            String event = NDRStorageUtil.NDR_EVENT_TABLE;
            // Both placeholders are bound as lastUID and then maxUID. With lastUID 40 and maxUID
            // 55, the window covers RAW_UIDs 41 to 55.
            String newRows = " r.RAW_UID > ? and r.RAW_UID <= ? ";
            // Existing events first, so the events inserted next are not counted twice.
            db.executeUpdate("update " + event + " e set MIN_TIME = least(e.MIN_TIME, n.MIN_TIME), MAX_TIME = greatest(e.MAX_TIME, n.MAX_TIME), "
                    + "TOTAL_VALUE = e.TOTAL_VALUE + n.TOTAL_VALUE from (select r.RULEMAP_ID, min(r.EVENT_TIME) MIN_TIME, max(r.EVENT_TIME) MAX_TIME, "
                    + "sum(r.ACTUAL_VALUE) TOTAL_VALUE from " + rawTbl + " r where" + newRows + "group by r.RULEMAP_ID) n where e.RULEMAP_ID = n.RULEMAP_ID",
                    Arrays.asList(lastUID, maxUID));
            // "not exists" limits the insert to rule maps with no event yet. New EVENT_IDs
            // continue from the current maximum in RULEMAP_ID order: with a maximum of 7 and three
            // new rule maps, they get 8, 9 and 10. REPORTED_TIME is the time of this pass, and
            // THRESHOLD is the rule map's largest MIN_THRESHOLD, or 0 if there is none. The
            // parameters bind in order: time, lastUID, maxUID.
            db.executeUpdate("insert into " + event + " (EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, MIN_TIME, MAX_TIME, "
                    + "OFFENDER_VICTIM_TYPE, AGGREGATION, TOTAL_VALUE) select (select coalesce(max(EVENT_ID), 0) from " + event + ") "
                    + "+ row_number() over (order by r.RULEMAP_ID), ?, coalesce((select max(m.MIN_THRESHOLD) from " + NDRStorageUtil.NDR_RULEMAP_TABLE
                    + " m where m.RULEMAP_ID = r.RULEMAP_ID), 0), r.RULEMAP_ID, 'OPEN', min(r.EVENT_TIME), max(r.EVENT_TIME), 0, '', "
                    + "sum(r.ACTUAL_VALUE) from " + rawTbl + " r where" + newRows + "and not exists (select 1 from " + event + " e where e.RULEMAP_ID = r.RULEMAP_ID) "
                    + "group by r.RULEMAP_ID", Arrays.asList(System.currentTimeMillis(), lastUID, maxUID));
            // Each source once per event as an offender, each destination once as a victim.
            String[][] names = {{NDRStorageUtil.NDR_EVENT_OFFENDERS_TABLE, "SRC_NAME"}, {NDRStorageUtil.NDR_EVENT_VICTIMS_TABLE, "DST_NAME"}};
            // Both tables use the same statement. distinct removes repeats inside the window, and
            // "not exists" skips names already recorded for the event in earlier passes.
            for (String[] name : names) {
                db.executeUpdate("insert into " + name[0] + " (EVENT_ID, NAME) select distinct e.EVENT_ID, r." + name[1] + " from " + rawTbl + " r, " + event + " e where"
                        + newRows + "and e.RULEMAP_ID = r.RULEMAP_ID and not exists (select 1 from " + name[0] + " o where o.EVENT_ID = e.EVENT_ID and o.NAME = r."
                        + name[1] + ")", Arrays.asList(lastUID, maxUID));
            }
            // The update comes first. It matches zero rows only on the first pass for this raw
            // table, which then inserts the tracker row. The tracker is written last, so a pass
            // that throws before this point leaves LAST_PROCESSED_UID unchanged.
            if (db.executeUpdate("update " + NDRStorageUtil.NDR_AGGREGATION_TRACKER_TABLE + " set LAST_PROCESSED_UID = ? where RAW_TABLE_NAME = ? and AGGREGATION_TYPE = ?",
                    Arrays.asList(maxUID, rawTbl, AGGREGATION_TYPE)) == 0) {
                db.executeUpdate("insert into " + NDRStorageUtil.NDR_AGGREGATION_TRACKER_TABLE + " (RAW_TABLE_NAME, AGGREGATION_TYPE, LAST_PROCESSED_UID) values (?, ?, ?)",
                        Arrays.asList(rawTbl, AGGREGATION_TYPE, maxUID));
            }
            LOGGER.info("DedupEngine folded raw events up to RAW_UID " + maxUID + " of " + rawTbl);
        } catch (Exception ex) {
            // Catching everything keeps the scheduled task alive, because a scheduled executor
            // runs a task no further once it throws.
            LOGGER.log(Level.SEVERE, "DedupEngine pass failed", ex);
        }
    }
}
