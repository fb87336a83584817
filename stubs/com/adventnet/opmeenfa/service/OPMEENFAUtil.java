package com.adventnet.opmeenfa.service;

/**
 * Stand-in for the host server's OPMEENFAUtil: whether this server is a probe comes from the
 * system property isOPMEEProbe (default false).
 */
public class OPMEENFAUtil {

    private static final OPMEENFAUtil INSTANCE = new OPMEENFAUtil();

    public static OPMEENFAUtil getInstance() {
        return INSTANCE;
    }

    public boolean isOPMEEProbe() {
        return Boolean.getBoolean("isOPMEEProbe");
    }
}
