/*
 * Loads resources, alert profiles with their criteria, a notification template map and events
 * through SQL. It then runs the engine twice and rebuilds each alert log line into a "profile
 * severity event" triple. The exact expected list checks which profiles match which events. It
 * also checks that the second run raises nothing again.
 */
package com.adventnet.ndr.service;

import com.adventnet.ndr.NDRTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlertEngineTest {

    @BeforeAll
    static void install() throws Exception {
        NDRTestSupport.install();
    }

    /**
     * criteria is read as type and value pairs. For example, "PROBLEM", 7L, "ASSET", 42L makes two
     * NDR_Criteria rows for the profile. An odd count fails with an ArrayIndexOutOfBoundsException
     * at criteria[i + 1].
     */
    private static void profile(long id, String name, boolean enabled, String severity, String operation, Object... criteria) {
        NDRTestSupport.update("insert into NDR_AlertProfile (PROFILE_ID, PROFILE_NAME, IS_ENABLED, SEVERITY, CREATED_TIME, MODIFIED_TIME, OPERATION_TYPE) "
                + "values (?, ?, ?, ?, 0, 0, ?)", id, name, enabled, severity, operation);
        for (int i = 0; i < criteria.length; i += 2) {
            NDRTestSupport.update("insert into NDR_Criteria values (?, ?, ?)", id, criteria[i], criteria[i + 1]);
        }
    }

    /**
     * Only the id, the reported time and the rule map vary; every event is OPEN with zero times
     * and total.
     */
    private static void event(long id, long reportedTime, long ruleMapID) {
        NDRTestSupport.update("insert into NDR_Event (EVENT_ID, REPORTED_TIME, THRESHOLD, RULEMAP_ID, STATUS, MIN_TIME, MAX_TIME, OFFENDER_VICTIM_TYPE, "
                + "AGGREGATION, TOTAL_VALUE) values (?, ?, 0, ?, 'OPEN', 0, 0, 0, '', 0)", id, reportedTime, ruleMapID);
    }

    /**
     * Expected trace: event 91 matches profiles 1, 2 and 4, event 92 only allProblems, and event
     * 93 rule8OrAsset42 and allProblems. Disabled profile 3 and profile 5, which has no criteria,
     * never appear. Event 90 is on the same rule map as 91 but was reported at time 1000, and it
     * raises nothing.
     */
    @Test
    void newEventsRaiseTheAlertsOfTheMatchingProfilesOnce() {
        assertTrue(NDRServiceUtil.startNDREngine());
        List<String> log = NDRTestSupport.captureLog("com.adventnet.ndr.alert");
        NDRTestSupport.update("insert into NDR_Resource values (1, 42, 0, 0), (2, 43, 0, 0)");
        profile(1, "rule7AndAsset42", true, "Critical", "AND", "PROBLEM", 7L, "ASSET", 42L);
        profile(2, "rule8OrAsset42", true, "Attention", "OR", "PROBLEM", 8L, "ASSET", 42L);
        profile(3, "disabled", false, "Critical", "OR", "PROBLEM", -1L);
        profile(4, "allProblems", true, "Trouble", "AND", "PROBLEM", -1L);
        profile(5, "noCriteria", true, "Trouble", "OR");
        NDRTestSupport.update("insert into NDR_NotificationTemplate_Map values (1, 101), (1, 102)");
        event(90, 1000, 1000007);
        // Events 91 to 93 are stamped with the current time, unlike event 90.
        long now = System.currentTimeMillis();
        event(91, now, 1000007);
        event(92, now, 2000007);
        event(93, now, 2000008);
        NDRServiceUtil.stopNDREngine(false);
        // A second run over the same events. Because the comparison below is exact, any alert
        // raised again would fail it.
        assertTrue(NDRServiceUtil.startNDREngine());
        NDRServiceUtil.stopNDREngine(true);

        // Keeps only alert lines and reduces each to name, severity and event id. For example, the
        // line checked at the end becomes "rule7AndAsset42 Critical 91". assertEquals on lists
        // also checks their order.
        List<String> alerts = log.stream().filter(m -> m.startsWith("NDR Alert: profile"))
                .map(m -> m.replaceAll("NDR Alert: profile (\\w+) \\(\\d+\\), severity (\\w+), event (\\d+).*", "$1 $2 $3")).collect(Collectors.toList());
        assertEquals(Arrays.asList("rule7AndAsset42 Critical 91", "rule8OrAsset42 Attention 91", "allProblems Trouble 91",
                "allProblems Trouble 92", "rule8OrAsset42 Attention 93", "allProblems Trouble 93"), alerts);
        // The full line for profile 1 also carries its two templates, 101 and 102, from
        // NDR_NotificationTemplate_Map.
        assertTrue(log.contains("NDR Alert: profile rule7AndAsset42 (1), severity Critical, event 91, rule 7, asset 42, notifications [101, 102]"));
    }
}
