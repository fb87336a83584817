package com.me.opmanager.server.license;

/**
 * Stand-in for the host server's licence framework. It is a licence server that always refuses:
 * no add-on licence is ever available, whatever is set.
 */
public class LicenseFrameWorkAPI {

    private static final LicenseFrameWorkAPI INSTANCE = new LicenseFrameWorkAPI();

    public static LicenseFrameWorkAPI getInstance() {
        return INSTANCE;
    }

    public boolean isNetFlowNBALicenseAvailable() {
        return false;
    }

    public boolean isNetFlowNBAAvailable() {
        return false;
    }
}
