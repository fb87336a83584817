/*
 * Sets system properties and the static NmsUtil flags, then checks how they turn the NDR add-on,
 * the promotion and the engine on or off. It also checks that an internal collector stores its
 * add-on states in NFACentral_Properties. Nothing set here is set back, so later tests in the same
 * JVM see it.
 */
package com.adventnet.ndr.service;

import com.adventnet.ndr.NDRTestSupport;
import com.adventnet.nms.util.NmsUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NDRServiceUtilTest {

    @BeforeAll
    static void install() throws Exception {
        NDRTestSupport.install();
    }

    @Test
    void addOnNeedsASupportedEditionAndTheRefusedLicenceKeepsThePromotionOff() {
        System.setProperty("NFA_UPGRADED_WITH_ASAM", "true");
        assertTrue(NDRServiceUtil.isNDRAddOnAvailable());
        assertFalse(NDRServiceUtil.showNDRPromotion());
        // Expected false while isOPMProbe_OR_OPMPlusProbe is still false.
        assertFalse(NDRServiceUtil.isNDRSupportedOPMSetup());

        // With the standard edition flag set, the engine is expected to be disabled: it refuses to
        // start, and the storage period is 0.
        NmsUtil.isNFAStdEdition = true;
        assertFalse(NDRServiceUtil.isNDREngineEnabled());
        assertFalse(NDRServiceUtil.startNDREngine());
        assertEquals(0L, NDRServiceUtil.getNDRStoragePeriod());

        // isNFAStdEdition stays true here, so the probe flag alone is expected to turn both checks
        // to true.
        NmsUtil.isOPMProbe_OR_OPMPlusProbe = true;
        assertTrue(NDRServiceUtil.isNDRSupportedOPMSetup());
        assertTrue(NDRServiceUtil.isNDREngineEnabled());
    }

    @Test
    void internalCollectorStoresItsAddOnStates() {
        // Read through Boolean.getBoolean, so only the text "true", in any case, makes this server
        // an internal collector.
        System.setProperty("isInternalColl", "true");
        NDRServiceUtil.sendNDRNBAStatusToCentral();
        NDRServiceUtil.populateNDRNBAStatus();
        // PostgreSQL's || joins each parameter to its value. Collector 1 is the default collID,
        // and ORDER BY PARAMETER puts isNBAAddon before isNDRAddon.
        assertEquals(Arrays.asList("isNBAAddon=false", "isNDRAddon=true"),
                NDRTestSupport.column("select PARAMETER || '=' || PARAMVALUE from NFACentral_Properties where COLLECTOR_ID = 1 order by PARAMETER"));
    }
}
