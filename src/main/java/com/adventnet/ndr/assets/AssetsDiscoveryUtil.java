/*
 * populateAssetDetails reads every asset's id and host name into a new map and then swaps that map
 * in whole. Readers of assetDetails therefore see either the old map or the complete new one.
 * memoryStatus logs the map's size together with the heap in use.
 */
package com.adventnet.ndr.assets;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.storage.NDRStorageUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The recorded assets of NDR_Assets, id to host name, held in memory.
 */
public class AssetsDiscoveryUtil
{
	private final static Logger LOGGER = Logger.getLogger("com.adventnet.ndr.assets");
	private static final AssetsDiscoveryUtil INSTANCE = new AssetsDiscoveryUtil();

	/**
	 * volatile makes the swapped-in map visible to threads other than the one that read the table.
	 */
	private volatile ConcurrentHashMap<Long, String> assetDetails = new ConcurrentHashMap<>();

	public static AssetsDiscoveryUtil getInstance()
	{
		return INSTANCE;
	}

	public void populateAssetDetails()
	{
		ConcurrentHashMap<Long, String> read = new ConcurrentHashMap<>();
		try(Connection con = RelationalAPI.getInstance().getConnection();
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("select ASSET_ID, HOST_NAME from " + NDRStorageUtil.NDR_ASSET_TABLE))
		{
			while(rs.next())
			{
				read.put(rs.getLong(1), rs.getString(2));
			}
			// The map is assigned only after the loop has read every row. If the read fails, the
			// previous map stays and the exception is printed.
			assetDetails = read;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void memoryStatus()
	{
		Runtime runtime = Runtime.getRuntime();
		// Shifting right by 20 divides the byte count by 1,048,576 and rounds down, so 3,200,000
		// bytes logs as 3 MB.
		LOGGER.info("NDR assets in memory: " + assetDetails.size() + ", heap in use: " + ((runtime.totalMemory() - runtime.freeMemory()) >> 20) + " MB");
	}
}
