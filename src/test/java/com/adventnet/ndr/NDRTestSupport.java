/*
 * install creates a temporary server.home with a tmp folder, drops every public table whose name
 * starts with ndr, and empties NFACentral_Properties. It then runs the install step so the
 * settings table holds its defaults, and tests call it before they start the engine. queryLong,
 * column and update turn varargs into the parameter list DBQueryUtil takes. captureLog attaches a
 * collecting handler to a logger, and awaitLog polls what it has collected.
 */
package com.adventnet.ndr;

import com.adventnet.ndr.db.NDRCatalogDumper;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Gives each test class (a JVM of its own) an empty NDR schema in the local database, a
 * server.home, and the installed settings, as the host server would.
 */
public class NDRTestSupport {

    /**
     * Holding the loggers here keeps them from being garbage collected, because Logger.getLogger
     * could otherwise return a new logger without the added handler.
     */
    private static final List<Logger> CAPTURED = new ArrayList<>();

    public static void install() throws Exception {
        File home = Files.createTempDirectory("ndr-test").toFile();
        new File(home, "tmp").mkdir();
        System.setProperty("server.home", home.getPath());
        // PostgreSQL folds unquoted names to lower case, so tables created as NDR_Assets are
        // stored as ndr_assets and match 'ndr%'. quote_ident keeps the DROP working for any name.
        DBQueryUtil.getInstance().executeUpdate("DO $$ DECLARE t text; BEGIN FOR t IN SELECT tablename FROM pg_tables "
                + "WHERE schemaname = 'public' AND tablename LIKE 'ndr%' LOOP EXECUTE 'DROP TABLE ' || quote_ident(t); END LOOP; END $$", null);
        DBQueryUtil.getInstance().executeUpdate("delete from NFACentral_Properties", null);
        // Creates the settings table with its defaults and loads them into ParameterCatalog.
        NDRCatalogDumper.getInstance().dumpCatalogsToDB();
    }

    public static long queryLong(String sql, Object... params) {
        return DBQueryUtil.getInstance().getLong(sql, Arrays.asList(params));
    }

    public static List column(String sql, Object... params) {
        return DBQueryUtil.getInstance().executeQueryForSingleColumn(sql, Arrays.asList(params));
    }

    public static void update(String sql, Object... params) {
        DBQueryUtil.getInstance().executeUpdate(sql, Arrays.asList(params));
    }

    /** The messages logged from now on under the logger's name. */
    public static List<String> captureLog(String loggerName) {
        // The list is synchronized because handlers publish from whichever thread logs, and
        // awaitLog locks the list while it streams over it.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        Logger logger = Logger.getLogger(loggerName);
        CAPTURED.add(logger);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return messages;
    }

    /** Waits up to five seconds for a message that holds the text. */
    public static boolean awaitLog(List<String> messages, String text) throws InterruptedException {
        // 50 tries at 100 ms each gives the five seconds.
        for (int i = 0; i < 50; i++) {
            synchronized (messages) {
                if (messages.stream().anyMatch(m -> m.contains(text))) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
