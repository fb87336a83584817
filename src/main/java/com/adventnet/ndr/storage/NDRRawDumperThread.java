/*
 * getInstance creates the single instance on first use. Its constructor picks the open table from
 * the metatable, or creates one, and sets the static rawEventTbl that DedupEngine reads. run, on
 * its own thread, sets isRunning, checks the row count every minute and switches to a new table
 * when the count is above the threshold. It clears isRunning when it is interrupted.
 */
package com.adventnet.ndr.storage;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Keeps the open raw event table (the NDR_RawMetatable row whose END_INDEX is -1) and, once a
 * minute, replaces it with a new one when it holds more than DB_ROW_THRESHOLD rows.
 */
public class NDRRawDumperThread implements Runnable
{
	private static NDRRawDumperThread instance = null;
	private final static Logger LOGGER = Logger.getLogger("com.adventnet.ndr.storage");
	public static boolean isRunning = false;

	public static String rawEventTbl = null;

	public static NDRRawDumperThread getInstance()
	{
		if (instance == null)
		{
			instance = new NDRRawDumperThread();
		}
		return instance;
	}

	/**
	 * The constructor queries the database, so the first getInstance call does too.
	 */
	private NDRRawDumperThread()
	{
		// Reuse the open table (END_INDEX -1) if one exists; otherwise create one.
		ArrayList tableList = DBQueryUtil.getInstance()
				.executeQueryForSingleColumn("select LOOKUP_TABLENAME from " + NDRStorageUtil.NDR_RAW_METATABLE + " where END_INDEX=-1", null);
		if(tableList != null && !tableList.isEmpty())
		{
			// If several rows are open, the first row returned is used.
			rawEventTbl = (String) tableList.get(0);
		}
		else
		{
			createNDRRawEventTable();
		}
		LOGGER.info("rawEventTbl: " + rawEventTbl);
	}

	private void createNDRRawEventTable()
	{
		long millis = System.currentTimeMillis();
		// The same millisecond value becomes both the table name suffix and its START_INDEX.
		rawEventTbl = NDRStorageUtil.NDR_RAW_TABLEPREFIX + millis;
		DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDRRawEvent(rawEventTbl), null);
		LinkedList criteria = new LinkedList();
		criteria.add(millis);
		criteria.add(rawEventTbl);
		// END_INDEX -1 marks the row as open, and that is what the constructor looks for.
		DBQueryUtil.getInstance().executeUpdate("insert into " + NDRStorageUtil.NDR_RAW_METATABLE + " (START_INDEX, END_INDEX, LOOKUP_TABLENAME) values (?,-1,?)", criteria);
	}

	@Override
	public void run()
	{
		isRunning = true;
		try
		{
			while (true)
			{
				// The sleep comes before the check, so the first count happens a minute after run
				// starts.
				Thread.sleep(60000); //One min check
				long rowCount = DBQueryUtil.getInstance().getLong("select count(RAW_UID) from " + rawEventTbl, null);
				// The comparison is strictly greater, so a count equal to the threshold does not
				// trigger a new table.
				if(rowCount > NDRStorageUtil.DB_ROW_THRESHOLD)
				{
					// Close the open table before the new one is registered as open.
					LinkedList criteria = new LinkedList();
					criteria.add(System.currentTimeMillis());
					// Every open row gets the current time as its END_INDEX.
					DBQueryUtil.getInstance().executeUpdate("update " + NDRStorageUtil.NDR_RAW_METATABLE + " set END_INDEX = ? where END_INDEX = -1", criteria);
					// From here rawEventTbl names the new table, and the next DedupEngine pass
					// reads that table.
					createNDRRawEventTable();
				}
			}
		}
		catch (InterruptedException e)
		{
			LOGGER.info("NDRRawDumperThread interrupted");
		}
		finally
		{
			// isRunning is cleared however run ends.
			isRunning = false;
		}
	}
}
