/*
 * Runs the NDR engine against the database that NDRTestSupport.install prepares, feeding it raw
 * rows through SQL and reading back NDR_Event rows and offender and victim names once the engine
 * is stopped. The first test folds raw rows into events across two runs. The second watches the
 * engine's log lines across a stop and a restart. Every test ends with the stopNDREngine(true)
 * call in stop(), even one whose assertions failed.
 */
package com.adventnet.ndr.dedup;

import com.adventnet.ndr.NDRTestSupport;
import com.adventnet.ndr.service.NDRServiceUtil;
import com.adventnet.ndr.storage.NDRRawDumperThread;
import com.adventnet.nms.util.NmsUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EngineThreadsTest {

    @BeforeAll
    static void install() throws Exception {
        // Runs once for the class, before any test, so both tests share what it installs.
        NDRTestSupport.install();
    }

    @AfterEach
    void stop() {
        NDRServiceUtil.stopNDREngine(true);
    }

    /**
     * Inserts one row without a column list, so the values go to the table's columns in their
     * declared order: uid, a fixed 1, time, source, destination, value and rule map id. The table
     * name is read from rawEventTbl on every call.
     */
    private static void raw(long uid, long time, String src, String dst, long value, long ruleMapID) {
        NDRTestSupport.update("insert into " + NDRRawDumperThread.rawEventTbl + " values (?, 1, ?, ?, ?, ?, ?)", uid, time, src, dst, value, ruleMapID);
    }

    /**
     * Joins the names to NDR_Event on EVENT_ID and keeps those of one rule map's events. The names
     * are sorted so the expected lists can be compared in a fixed order.
     */
    private static List names(String table, long ruleMapID) {
        return NDRTestSupport.column("select NAME from " + table + " n, NDR_Event e where n.EVENT_ID = e.EVENT_ID and e.RULEMAP_ID = ? order by NAME", ruleMapID);
    }

    /**
     * unnest turns the four columns of each matching event into four rows, in the array's order:
     * THRESHOLD, MIN_TIME, MAX_TIME, TOTAL_VALUE.
     */
    private static List event(long ruleMapID) {
        return NDRTestSupport.column("select unnest(array[THRESHOLD, MIN_TIME, MAX_TIME, TOTAL_VALUE]) from NDR_Event where RULEMAP_ID = ?", ruleMapID);
    }

    /**
     * Trace for rule map 1000007, whose MIN_THRESHOLD is 10: rows 1 and 2 give THRESHOLD 10,
     * MIN_TIME 100, MAX_TIME 200 and TOTAL_VALUE 5 + 7 = 12. Rule map 2000008 has no NDR_RuleMap
     * row, and its event shows THRESHOLD 0.
     */
    @Test
    void rawTableIsRegisteredOnceAndDedupFoldsRowsIntoOneEventPerRuleMap() {
        assertTrue(NDRServiceUtil.startNDREngine());
        String rawTbl = NDRRawDumperThread.rawEventTbl;
        // Expects exactly one registered raw table with END_INDEX -1, and that it is the table the
        // dumper thread writes to.
        assertEquals(Arrays.asList(rawTbl), NDRTestSupport.column("select LOOKUP_TABLENAME from NDR_RawMetatable where END_INDEX = -1"));

        NDRTestSupport.update("insert into NDR_RuleMap (RULEMAP_ID, RESOURCE_ID, RULE_ID, MIN_THRESHOLD) values (1000007, 1, 7, 10)");
        raw(1, 100, "10.0.0.1", "10.0.0.9", 5, 1000007);
        raw(2, 200, "10.0.0.2", "10.0.0.9", 7, 1000007);
        raw(3, 150, "10.0.0.1", "10.0.0.8", 3, 2000008);
        // The assertions below are read only after this stop.
        NDRServiceUtil.stopNDREngine(false);

        assertEquals(Arrays.asList(10L, 100L, 200L, 12L), event(1000007));
        assertEquals(Arrays.asList(0L, 150L, 150L, 3L), event(2000008));
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2"), names("NDR_Event_Offenders", 1000007));
        assertEquals(Arrays.asList("10.0.0.9"), names("NDR_Event_Victims", 1000007));

        // Later rows widen the same event, and the rows folded before are not folded again.
        assertTrue(NDRServiceUtil.startNDREngine());
        // The restart keeps writing to the same raw table, so no second table is registered
        // (checked at the end).
        assertEquals(rawTbl, NDRRawDumperThread.rawEventTbl);
        raw(4, 50, "10.0.0.1", "10.0.0.7", 1, 1000007);
        NDRServiceUtil.stopNDREngine(false);

        // Row 4 lowers MIN_TIME to 50 and adds 1, giving 12 + 1 = 13. If rows 1 and 2 were folded
        // again, the total would be 5 + 7 + 5 + 7 + 1 = 25.
        assertEquals(Arrays.asList(10L, 50L, 200L, 13L), event(1000007));
        assertEquals(2L, NDRTestSupport.queryLong("select count(*) from NDR_Event"));
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2"), names("NDR_Event_Offenders", 1000007));
        assertEquals(Arrays.asList("10.0.0.7", "10.0.0.9"), names("NDR_Event_Victims", 1000007));
        assertEquals(1L, NDRTestSupport.queryLong("select count(*) from NDR_RawMetatable"));
    }

    /**
     * The first run expects the running line but no performance line while isOPMEssential is
     * false. The second run expects both, which shows the logger starts again after a stop.
     */
    @Test
    void loggerAndCheckerRunAgainAfterAStopAndTheCheckerOnlyOnOpmSetups() throws Exception {
        List<String> log = NDRTestSupport.captureLog("com.adventnet.ndr.engine");
        assertTrue(NDRServiceUtil.startNDREngine());
        assertTrue(NDRTestSupport.awaitLog(log, "NDR engine running: true"));
        // Passes only if awaitLog reports false, that is, if no performance line turns up while it
        // waits.
        assertFalse(NDRTestSupport.awaitLog(log, "NDR performance"));
        NDRServiceUtil.stopNDREngine(true);
        assertTrue(NDRTestSupport.awaitLog(log, "NDREngineLogger stopped"));

        // This static flag is not set back here, so it stays true for tests that run after this
        // one in the same JVM.
        NmsUtil.isOPMEssential = true;
        // Emptied so that the waits below can be met only by lines logged after the restart.
        log.clear();
        assertTrue(NDRServiceUtil.startNDREngine());
        assertTrue(NDRTestSupport.awaitLog(log, "NDR engine running: true"));
        assertTrue(NDRTestSupport.awaitLog(log, "NDR performance: heap in use"));
    }
}
