package com.adventnet.netflow.flow.util;

/**
 * Stand-in for the host server's NetFlowUtil: its system properties are the JVM's.
 */
public class NetFlowUtil {

    private static final NetFlowUtil INSTANCE = new NetFlowUtil();

    public static NetFlowUtil getInstance() {
        return INSTANCE;
    }

    public String getSystemProp(String name) {
        return System.getProperty(name);
    }
}
