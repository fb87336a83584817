package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Stand-in for the host server's NOCServerCommAPI: this server's region comes from the system
 * property regionID (default 0).
 */
public class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public int getRegionID() {
        return Integer.getInteger("regionID", 0);
    }
}
