package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Map;

/**
 * Stand-in for the host server's DataObjectUtil: wraps a map as a message.
 */
public class DataObjectUtil {

    public static DataObject getDataObject(Map<String, Object> data) {
        return new DataObject(data);
    }
}
