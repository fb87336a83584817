package com.adventnet.nfaee.cs;

/**
 * Stand-in for the host server's NFAEEMigration: whether this server is an internal collector
 * comes from the system property isInternalColl (default false).
 */
public class NFAEEMigration {

    private static final NFAEEMigration INSTANCE = new NFAEEMigration();

    public static NFAEEMigration getInstance() {
        return INSTANCE;
    }

    public boolean isInternalColl() {
        return Boolean.getBoolean("isInternalColl");
    }
}
