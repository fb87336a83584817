package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Map;

/**
 * Stand-in for the host server's message to its central server: a map and the region it is from.
 */
public class DataObject {

    final Map<String, Object> data;
    int regionID;

    DataObject(Map<String, Object> data) {
        this.data = data;
    }

    public void setRegionID(int regionID) {
        this.regionID = regionID;
    }
}
