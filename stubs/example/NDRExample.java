package example;

import com.adventnet.ndr.assets.AssetDumperThread;
import com.adventnet.ndr.db.NDRCatalogDumper;
import com.adventnet.ndr.service.NDRServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the host server that loads the NDR module: installs its settings, starts the
 * engine, hands it the assets of a CSV file and keeps running until it is stopped (Ctrl-C or
 * SIGTERM), then stops the engine. A CSV line is asset_id,host_name,ip_id,mac_id,first_seen for a
 * new asset with an open history row, and the same with a sixth field, last_seen, to close it.
 */
public class NDRExample {

    public static void main(String[] args) throws Exception {
        File home = Files.createTempDirectory("ndr-home").toFile();
        new File(home, "tmp").mkdir();
        System.setProperty("server.home", home.getPath());

        NDRCatalogDumper.getInstance().dumpCatalogsToDB();
        if (!NDRServiceUtil.startNDREngine()) {
            System.out.println("The NDR engine is not enabled on this setup.");
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            NDRServiceUtil.stopNDREngine(true);
            System.out.println("NDR engine stopped; the assets are in NDR_Assets and " + AssetDumperThread.assetHisTbl);
        }));

        long uid = 0;
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            Long assetID = Long.valueOf(f[0]), ipID = Long.valueOf(f[2]), macID = Long.valueOf(f[3]), firstSeen = Long.valueOf(f[4]);
            if (f.length > 5) {
                AssetDumperThread.addToNDRAssetHisUpdateBuilder(assetID, ipID, macID, firstSeen, Long.valueOf(f[5]));
            } else {
                AssetDumperThread.addToNDRAssetBuilder(assetID, f[1], f[1], firstSeen);
                AssetDumperThread.addToNDRAssetHisRawBuilder(++uid, assetID, ipID, macID, firstSeen, -1L, 0);
            }
        }
        NDRServiceUtil.sendNDRNBAStatusToCentral();
        NDRServiceUtil.populateNDRNBAStatus();
        System.out.println("NDR engine running; the assets are written within a minute. Stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
