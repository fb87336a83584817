/*
 * The test runs the engine twice with a stop in between, feeding assets and history rows through
 * the AssetDumperThread builders and checking what reached the tables. It ends by running
 * AssetLastSeenFlusher to carry LAST_SEEN into NDR_Assets. The assertions right after each stop
 * expect the buffered rows to be written by the time stopNDREngine returns.
 */
package com.adventnet.ndr.assets;

import com.adventnet.ndr.NDRTestSupport;
import com.adventnet.ndr.service.NDRServiceUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AssetPipelineTest {

    @BeforeAll
    static void install() throws Exception {
        NDRTestSupport.install();
    }

    private static long lastSeen(String table, long assetID) {
        return NDRTestSupport.queryLong("select LAST_SEEN from " + table + " where ASSET_ID = ?", assetID);
    }

    @Test
    void assetsHistoryAndLastSeenLandAcrossARestart() {
        assertTrue(NDRServiceUtil.startNDREngine());
        AssetDumperThread.addToNDRAssetBuilder(1L, "web-01", "Web", 1000L);
        AssetDumperThread.addToNDRAssetHisRawBuilder(11L, 1L, 101L, 201L, 1000L, -1L, 0);
        AssetDumperThread.addToNDRAssetBuilder(2L, "db-01", "DB", 1000L);
        AssetDumperThread.addToNDRAssetHisRawBuilder(12L, 2L, 102L, 202L, 1000L, -1L, 0);
        // The assertion on RAW_UIDs below expects this row, with -1 in every id, not to be stored.
        AssetDumperThread.addToNDRAssetHisRawBuilder(13L, -1L, -1L, -1L, -1L, -1L, 0);
        NDRServiceUtil.stopNDREngine(false);

        // The history table name is captured here, and the checks after the restart read the same
        // table.
        String hisTbl = AssetDumperThread.assetHisTbl;
        assertEquals(Arrays.asList(1L, 2L), NDRTestSupport.column("select ASSET_ID from NDR_Assets order by ASSET_ID"));
        assertEquals(Arrays.asList(11L, 12L), NDRTestSupport.column("select RAW_UID from " + hisTbl + " order by RAW_UID"));

        // A start after a stop runs the dumper again: the update and a new asset land.
        assertTrue(NDRServiceUtil.startNDREngine());
        AssetDumperThread.addToNDRAssetHisUpdateBuilder(1L, 101L, 201L, 1000L, 5000L);
        AssetDumperThread.addToNDRAssetBuilder(3L, "app-01", "App", 2000L);
        NDRServiceUtil.stopNDREngine(false);

        // The update raised asset 1's LAST_SEEN to 5000, while asset 2's history row still holds
        // -1.
        assertEquals(5000L, lastSeen(hisTbl, 1L));
        assertEquals(-1L, lastSeen(hisTbl, 2L));
        assertEquals(3L, NDRTestSupport.queryLong("select count(*) from NDR_Assets"));

        AssetLastSeenFlusher flusher = new AssetLastSeenFlusher();
        flusher.start();
        // stop runs a final flush at once, so the test does not wait for the one-minute schedule.
        flusher.stop();
        // The history maximum of 5000 is later than the stored 1000, so it replaces it.
        assertEquals(5000L, lastSeen("NDR_Assets", 1L));
        // Asset 2's only history value is -1, which the flush skips, so asset 2 keeps 1000.
        assertEquals(1000L, lastSeen("NDR_Assets", 2L));
        assertEquals(0L, NDRTestSupport.queryLong("select count(*) from NDR_Asset_LastSeen_Staging"));
    }
}
