package com.adventnet.nfaee.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server's CollectorDetails: one entry per collector id, with the add-on
 * states the module sets.
 */
public class CollectorDetails {

    private static final ConcurrentHashMap<Long, CollectorDetails> DETAILS = new ConcurrentHashMap<>();

    private final long collID;
    private volatile String isNBAAddon;
    private volatile String isNDRAddon;

    private CollectorDetails(long collID) {
        this.collID = collID;
    }

    public static CollectorDetails getCollDetails(long collID) {
        return DETAILS.computeIfAbsent(collID, CollectorDetails::new);
    }

    public long getCollID() {
        return collID;
    }

    public void setIsNBAAddon(String isNBAAddon) {
        this.isNBAAddon = isNBAAddon;
    }

    public void setIsNDRAddon(String isNDRAddon) {
        this.isNDRAddon = isNDRAddon;
    }
}
