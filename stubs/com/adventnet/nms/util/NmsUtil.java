package com.adventnet.nms.util;

/**
 * Stand-in for the host server's product flags, read from same-named system properties. The
 * stand-in plays the flow-analysis server, so isNetFlow defaults to true and the others to false.
 */
public class NmsUtil {

    public static boolean isNetFlow = Boolean.parseBoolean(System.getProperty("isNetFlow", "true"));
    public static boolean isNFAStdEdition = Boolean.getBoolean("isNFAStdEdition");
    public static boolean isOPMPLUSEssential = Boolean.getBoolean("isOPMPLUSEssential");
    public static boolean isOPMEssential = Boolean.getBoolean("isOPMEssential");
    public static boolean isOPMProbe_OR_OPMPlusProbe = Boolean.getBoolean("isOPMProbe_OR_OPMPlusProbe");
}
