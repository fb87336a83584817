package com.adventnet.nfaee.util;

/**
 * Stand-in for the host server's NFAEEConstants: this server's collector, its id from the system
 * property collID (default 1).
 */
public class NFAEEConstants {

    public static CollectorDetails collDetails = CollectorDetails.getCollDetails(Long.getLong("collID", 1L));
}
