/*
 * run loops on the calling thread. It logs the engine, raw dumper and asset dumper flags and the
 * asset history table name, then sleeps for a minute. An interrupt ends the loop with a closing
 * message.
 */
package com.adventnet.ndr.engine;

import com.adventnet.ndr.assets.AssetDumperThread;
import com.adventnet.ndr.service.NDRServiceUtil;
import com.adventnet.ndr.storage.NDRRawDumperThread;

import java.util.logging.Logger;

/**
 * Logs the NDR engine's state once a minute until it is interrupted.
 */
public class NDREngineLogger implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.engine");

    @Override
    public void run() {
        try {
            while (true) {
                LOGGER.info("NDR engine running: " + NDRServiceUtil.isNDREngineRunning() + ", raw dumper running: " + NDRRawDumperThread.isRunning
                        + ", asset dumper running: " + AssetDumperThread.isRunning + ", asset history table: " + AssetDumperThread.assetHisTbl);
                // An interrupt that arrives during the sleep throws, and that is the only way out
                // of the loop.
                Thread.sleep(60000);
            }
        } catch (InterruptedException e) {
            LOGGER.info("NDREngineLogger stopped");
        }
    }
}
