/*
 * Copies each asset's latest LAST_SEEN from the asset history table into NDR_Assets, using the
 * staging table as a go-between. start runs flushLastSeen on one background thread every minute,
 * after a first one-minute wait. stop shuts that thread down, waits for any pass still running,
 * and then runs one last pass on the caller's thread. start must come before stop, because flusher
 * is null until then.
 */
package com.adventnet.ndr.assets;

import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Once a minute, and once more on stop, carries each asset's newest LAST_SEEN from the open asset
 * history table through NDR_Asset_LastSeen_Staging into NDR_Assets, where it is later.
 */
public class AssetLastSeenFlusher
{
	private ScheduledExecutorService flusher = null;

	public void start()
	{
		flusher = Executors.newSingleThreadScheduledExecutor();
		// With a fixed delay, the next pass starts a minute after the previous one ends, so two
		// passes never overlap.
		flusher.scheduleWithFixedDelay(this::flushLastSeen, 1, 1, TimeUnit.MINUTES);
	}

	public void stop()
	{
		flusher.shutdown();
		try
		{
			flusher.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		flushLastSeen();
	}

	private void flushLastSeen()
	{
		// Rows whose LAST_SEEN is -1 are skipped, and each asset gets one staging row holding its
		// maximum.
		DBQueryUtil.getInstance().executeUpdate("insert into " + NDRStorageUtil.NDR_ASSET_LASTSEEN_STAGING + " (ASSET_ID, LAST_SEEN) select ASSET_ID, max(LAST_SEEN) from "
				+ AssetDumperThread.assetHisTbl + " where LAST_SEEN <> -1 group by ASSET_ID", null);
		// LAST_SEEN only moves forward. For example, a history maximum of 5000 replaces a stored
		// 1000, but a stored 6000 stays.
		DBQueryUtil.getInstance().executeUpdate("update " + NDRStorageUtil.NDR_ASSET_TABLE + " a set LAST_SEEN = s.LAST_SEEN from " + NDRStorageUtil.NDR_ASSET_LASTSEEN_STAGING
				+ " s where a.ASSET_ID = s.ASSET_ID and s.LAST_SEEN > a.LAST_SEEN", null);
		// Emptying the staging table here means the next pass starts from an empty table.
		DBQueryUtil.getInstance().executeUpdate("delete from " + NDRStorageUtil.NDR_ASSET_LASTSEEN_STAGING, null);
	}
}
