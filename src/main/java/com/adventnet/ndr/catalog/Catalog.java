/*
 * Each implementation reports whether its data is loaded, reloads that data from storage, and
 * drops it.
 */
package com.adventnet.ndr.catalog;

/**
 * An NDR catalog: data the engine holds in memory. Each implementation named in ENGINE_CATALOGS
 * or APPLICATION_CATALOGS has a public static no-argument getInstance().
 */
public interface Catalog {

    boolean isInit();

    void reinit();

    void clear();
}
