package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Stand-in for the host server's link from a collector to its central server, which is not here:
 * it logs what it is handed.
 */
public class CriticalDataSender {

    private static final Logger LOGGER = Logger.getLogger(CriticalDataSender.class.getName());
    private static final CriticalDataSender INSTANCE = new CriticalDataSender();

    public static CriticalDataSender getInstance() {
        return INSTANCE;
    }

    public void informServer(HashMap data, String type, boolean isSync) {
        LOGGER.info("To central server: type " + type + ", sync " + isSync + ", data " + data);
    }
}
