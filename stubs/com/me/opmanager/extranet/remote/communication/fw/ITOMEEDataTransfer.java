package com.me.opmanager.extranet.remote.communication.fw;

import java.util.logging.Logger;

/**
 * Stand-in for the host server's transfer to its central server, which is not here: it logs what
 * it is handed.
 */
public class ITOMEEDataTransfer {

    private static final Logger LOGGER = Logger.getLogger(ITOMEEDataTransfer.class.getName());
    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

    public static ITOMEEDataTransfer getInstance() {
        return INSTANCE;
    }

    public void sendData(DataObject dataObject, int transferCode, int priority) {
        LOGGER.info("To central server: codes " + transferCode + "/" + priority + ", region " + dataObject.regionID + ", data " + dataObject.data);
    }
}
