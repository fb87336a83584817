/*
 * Each test reinstalls the schema first, so rows changed by one test do not reach the other. The
 * first test checks the installed defaults as the service reads them, and that a start stores
 * NDRFirstStartTime both in the table and in memory. The second checks that the shutdown setting
 * blocks a start and that reinstalling keeps values changed in the table.
 */
package com.adventnet.ndr.catalog;

import com.adventnet.ndr.NDRTestSupport;
import com.adventnet.ndr.db.NDRCatalogDumper;
import com.adventnet.ndr.service.NDRServiceUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NDRSettingsTest {

    @BeforeEach
    void install() throws Exception {
        NDRTestSupport.install();
    }

    @Test
    void installedSettingsEnableTheEngineAndTheFirstStartIsStored() {
        assertTrue(NDRServiceUtil.isNDREngineEnabled());
        assertEquals(30L, NDRServiceUtil.getNDRStoragePeriod());
        assertArrayEquals(new String[] {"com.adventnet.ndr.catalog.ParameterCatalog"}, NDRServiceUtil.getCatalogs());
        // APPLICATION_CATALOGS has no row after install, so get returns null.
        assertNull(ParameterCatalog.getInstance().get("APPLICATION_CATALOGS"));

        assertTrue(NDRServiceUtil.startNDREngine());
        // PARAMVALUE is varchar, so it is cast before being read as a long.
        long stored = NDRTestSupport.queryLong("select cast(PARAMVALUE as bigint) from NDR_Parameters where PARAMETER = 'NDRFirstStartTime'");
        assertNotEquals(0L, stored);
        assertEquals(stored, NDRServiceUtil.ndrFirstStartTime);
        assertFalse(NDRServiceUtil.stopNDREngine(true));
        assertFalse(ParameterCatalog.getInstance().isInit());
    }

    @Test
    void shutdownSettingDisablesTheEngineAndReinstallKeepsChangedValues() {
        NDRTestSupport.update("update NDR_Parameters set PARAMVALUE = 'TRUE' where PARAMETER = 'isNDRShutdown'");
        NDRTestSupport.update("update NDR_Parameters set PARAMVALUE = '7' where PARAMETER = 'NDRStoragePeriod'");
        // The second install keeps 'TRUE' and '7', because its inserts do nothing on conflict. Its
        // reload then lets the service see those values.
        NDRCatalogDumper.getInstance().dumpCatalogsToDB();

        assertFalse(NDRServiceUtil.isNDREngineEnabled());
        assertFalse(NDRServiceUtil.startNDREngine());
        assertEquals(7L, NDRServiceUtil.getNDRStoragePeriod());
    }
}
