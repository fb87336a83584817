/*
 * dumpCatalogsToDB creates the settings table if it is missing and loads the defaults from the
 * classpath. Each default is inserted with "on conflict do nothing", so a name that already has a
 * row keeps its stored value. It then reloads ParameterCatalog so the in-memory settings match the
 * table. Running it again changes no stored value.
 */
package com.adventnet.ndr.db;

import com.adventnet.ndr.catalog.ParameterCatalog;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The install and upgrade step: creates the settings table and adds each default of
 * NDRParameters.properties that the table doesn't hold yet. Values already stored stay.
 */
public class NDRCatalogDumper {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.db");
    private static final NDRCatalogDumper INSTANCE = new NDRCatalogDumper();

    public static NDRCatalogDumper getInstance() {
        return INSTANCE;
    }

    public void dumpCatalogsToDB() {
        DBQueryUtil.getInstance().executeUpdate("CREATE TABLE IF NOT EXISTS " + ParameterCatalog.PARAMETER_TABLE
                + " ( PARAMETER varchar(100) NOT NULL PRIMARY KEY, PARAMVALUE varchar(1000) NOT NULL )", null);
        Properties defaults = new Properties();
        // If the resource is missing, getResourceAsStream returns null and load throws. The catch
        // then logs the error and returns before any insert or reload.
        try (InputStream in = NDRCatalogDumper.class.getResourceAsStream("/NDRParameters.properties")) {
            defaults.load(in);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NDR default parameters could not be read", ex);
            return;
        }
        for (String name : defaults.stringPropertyNames()) {
            DBQueryUtil.getInstance().executeUpdate("insert into " + ParameterCatalog.PARAMETER_TABLE
                    + " (PARAMETER, PARAMVALUE) values (?, ?) on conflict (PARAMETER) do nothing",
                    Arrays.asList(name, defaults.getProperty(name)));
        }
        // The reload comes after the inserts, so the catalog also holds the defaults that were
        // just added.
        ParameterCatalog.getInstance().reinit();
    }
}
