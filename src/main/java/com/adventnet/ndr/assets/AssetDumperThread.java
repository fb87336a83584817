/*
 * Buffers asset, asset-history and history-update rows per calling thread, writes them to
 * comma-separated files in the server's tmp directory, and has them loaded into the database. Each
 * add method formats a row in the caller's scratch builder and appends it to that thread's buffer.
 * writeAssetContentToFile swaps every buffer for an empty one and writes the old ones out, either
 * on the one-minute cycle in run or when one thread's history rows pass a memory threshold. Each
 * cycle closes the files, renames the next set, queues the closed ones and wakes a bulk thread
 * that loads them in queue order; it then rolls the open history table over if it has grown too
 * large. getInstance must run before run or the add methods, since they create inner objects
 * through instance.
 */
package com.adventnet.ndr.assets;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetDumperThread implements Runnable
{

	/**
	 * Set on the first getInstance call; run and the add methods create inner-class objects
	 * through it.
	 */
	private static AssetDumperThread instance = null;
	private final static Logger LOGGER = Logger.getLogger("com.adventnet.ndr.assets");
	/**
	 * Fair lock that keeps writes to the three writers apart from closing them and renaming the
	 * files.
	 */
	private final static ReentrantLock FILEWRITERLOCK = new ReentrantLock(true);
	/**
	 * Read by the dumper loop, the bulk thread and the split wait, so setting it ends all three;
	 * stop clears it again at the end.
	 */
	private static boolean isShutdown = false;
	public static boolean isRunning = false;
	/**
	 * Captured in run so that stop can interrupt its timed wait and join it.
	 */
	private static Thread assetDumperThread = null;
	
	private static AssetLastSeenFlusher lastSeenFlusher = null;
	
	private static String tmpFileLoc = null;
	
	/**
	 * The history raw table whose metatable row has END_INDEX -1; it is replaced when the table is
	 * split.
	 */
	public static String assetHisTbl = null;
	
	/**
	 * Rows counted in the table plus rows written to files since the last check, compared with
	 * DB_ROW_THRESHOLD.
	 */
	private static long assetHisDBRowCount = 0;
	
	/**
	 * History rows written to files since the last split check, added in writeAssetContentToFile
	 * and reset in checkAndSplitAssetTables.
	 */
	private static long assetHisFileRowCount = 0;

	private static PrintWriter assetHisWriter = null;
	private static String assetHisFileName = null;
	
	private static PrintWriter assetWriter = null;
	private static String assetFileName = null;
	
	private static PrintWriter assetHisUpdateWriter = null;
	private static String assetHisUpdateFileName = null;
	
	/**
	 * Column list for the asset file load, in the field order that addToNDRAssetBuilder writes.
	 */
	private static final String[] ASSET_COLUMNS =  new String[] {
		"ASSET_ID",
		"HOST_NAME",
		"DISPLAY_NAME",
		"ADDED_TIME",
		"LAST_SEEN"
	};
	
	/**
	 * One scratch builder set per producing thread; the same object is the lock for that thread's
	 * appends and for the swap.
	 */
	private static ConcurrentHashMap<Thread, ThreadBasedTempAssetBuilder> tempBuilderCache = new ConcurrentHashMap<>();
	/**
	 * One accumulating buffer per producing thread, swapped for an empty one on each write to
	 * file.
	 */
	private static ConcurrentHashMap<Thread, ThreadBasedAssetBuilder> builderHash = new ConcurrentHashMap<>();
	/**
	 * Entries are {file name, table, column list or null, "true" or "false" for update}; the queue
	 * object is also the monitor that wakes the bulk thread.
	 */
	private static ConcurrentLinkedQueue<String[]> assetDbDumpQueue= null;
	
	static 
	{
		// All three names share one millisecond suffix.
		long millis = System.currentTimeMillis();
		assetHisFileName = "NDR_AssetHistory_"+ millis + ".txt";
		assetFileName = "NDR_Assets_"+ millis + ".txt";
		assetHisUpdateFileName = "NDR_AssetHistory_update_"+ millis + ".txt";
		tmpFileLoc = System.getProperty("server.home") + File.separator + "tmp" + File.separator;
		assetDbDumpQueue = new ConcurrentLinkedQueue<>();
	}
	
	public static AssetDumperThread getInstance()
	{
		if (instance == null)
		{
			instance = new AssetDumperThread();
		}
		return instance;
	}
	
	/**
	 * Resolves the open history table once, on construction.
	 */
	private AssetDumperThread()
	{
			initAssetTableNames();
	}
 
	/**
	 * Setting the flag before the interrupt lets the dumper, once woken, run one last dump and
	 * then leave its loop; that dump's notify also lets the bulk thread exit, and run joins it
	 * before this join returns.
	 */
	public static void stop() 
	{
		isShutdown = true;
		if(lastSeenFlusher != null)
		{
			lastSeenFlusher.stop();
		}
		
		if(assetDumperThread != null)
		{
			try
			{
				assetDumperThread.interrupt();
				assetDumperThread.join();
			}
			catch(Exception scex)
			{
				scex.printStackTrace();
			}
		}
		isRunning = false;
		// Cleared once the threads have ended, so a later start runs a new dumper.
		isShutdown = false;
	}

	@Override
	public void run() 
	{
		isRunning = true;
		assetDumperThread = Thread.currentThread();

		Thread assetThread = new Thread(instance.new AssetBulkDumpThread());
		assetThread.start();
		
		lastSeenFlusher = new AssetLastSeenFlusher();
		lastSeenFlusher.start();
		
		long ctTime = System.currentTimeMillis();
		while (!isShutdown)
		{
			try
			{
				if(!isShutdown)
				{
					// Counts from the start of the previous dump, so its duration is subtracted: a
					// dump of 5000 ms gives a wait of 55000 ms. At 10 ms or less the wait is
					// skipped and the next dump starts at once.
					long diff = 60000-((System.currentTimeMillis() - ctTime)); //One min dumper
					LOGGER.info("AssetDumperThread is going to wait for " + diff + " milliseconds");
					if(diff > 10)
					{
						synchronized (this)
						{
							// Ends on timeout or on the interrupt from stop.
							wait(diff);
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			ctTime = System.currentTimeMillis();
			dumpAssetsToDB();
			LOGGER.info("NDRRawDumperThread time taken to dump :" + (System.currentTimeMillis() - ctTime) + " ms");
		}
		
		try
		{
			assetThread.join();
		}
		catch(Exception scex)
		{
			scex.printStackTrace();
		}
	}
	
	/**
	 * Names are saved first because closeAssetFileWriters replaces them; the saved names are the
	 * files just closed.
	 */
	private void dumpAssetsToDB()
	{
		long ctTime = System.currentTimeMillis();
		
		String oldAssetFile = assetFileName;
		String oldAssetHisFile = assetHisFileName;
		String oldAssetHisUpdateFile = assetHisUpdateFileName;

		writeAssetContentToFile();
		closeAssetFileWriters();
		
		loadTable(oldAssetFile, NDRStorageUtil.NDR_ASSET_TABLE, ASSET_COLUMNS, false);
		loadTable(oldAssetHisFile, assetHisTbl, null, false);
		// The queue is FIFO, so this update file is applied after the history file queued just
		// before it, whose open rows it may match.
		loadTable(oldAssetHisUpdateFile, assetHisTbl, null, true);
		// The bulk thread only wakes on this notify, or on the one in checkAndSplitAssetTables, both
		// to load the queued files and to see isShutdown and exit.
		synchronized (assetDbDumpQueue)
		{
			assetDbDumpQueue.notifyAll();
		}
		
		checkAndSplitAssetTables();
		LOGGER.info("AssetDumperThread time taken to dump Assets: " + ( System.currentTimeMillis() - ctTime) + " ms");
	}

	/**
	 * Uses the table whose metatable row is still open, or creates one when none is found; asset
	 * details are then populated either way.
	 */
	private void initAssetTableNames()
	{
		if(assetHisTbl == null)
		{
			ArrayList tableList = DBQueryUtil.getInstance()
					.executeQueryForSingleColumn("select RAW_TABLENAME from NDR_Asset_Metatable where END_INDEX=-1", null);
			if(tableList != null && !tableList.isEmpty())
			{
				assetHisTbl = (String) tableList.get(0);
			}
			else
			{
				createNDRAssetHistRawTables();
			}
			LOGGER.info("assetHisTbl: " + assetHisTbl);
			AssetsDiscoveryUtil.getInstance().populateAssetDetails();
		}
	}
	
	private void createNDRAssetHistRawTables()
	{
		// The table's start time is set 180000 ms, three minutes, before now; it is both the name
		// suffix and the metatable start value.
		long millis = System.currentTimeMillis() -180000;
		assetHisTbl = NDRStorageUtil.NDR_ASSETS_HISTORY_RAW_TABLEPREFIX + millis;
		DBQueryUtil.getInstance().executeUpdate(NDRStorageUtil.getCreateQueryForNDRAssetHisRawTbl(assetHisTbl), null);
		LinkedList criteria = new LinkedList();
		criteria.add(millis);
		criteria.add(assetHisTbl);
		// END_INDEX -1 marks this table as the open one that initAssetTableNames and the split
		// look for.
		DBQueryUtil.getInstance().executeUpdate("insert into NDR_Asset_Metatable values (?,-1,?)", criteria);
	}

	private void checkAndSplitAssetTables()
	{
		// File rows may not be loaded yet, so they are added: 900 rows in the table and 150
		// written to files give 1050.
		assetHisDBRowCount = DBQueryUtil.getInstance().getLong("select count(RAW_UID) from "+ assetHisTbl, null);
		assetHisDBRowCount += assetHisFileRowCount;
		assetHisFileRowCount = 0;
		if(assetHisDBRowCount > NDRStorageUtil.DB_ROW_THRESHOLD)
		{
			// The queued history and update files name the current table, so they are loaded before
			// its open rows move. At stop the bulk thread may have ended; the next start splits.
			synchronized (assetDbDumpQueue)
			{
				// The bulk thread polls entries without notifying, so each wait ends after at most
				// a second to check the queue again.
				while(!assetDbDumpQueue.isEmpty() && !isShutdown)
				{
					assetDbDumpQueue.notifyAll();
					try
					{
						assetDbDumpQueue.wait(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			// If shutdown ended the wait with entries left, no split happens and the next check
			// counts again.
			if(assetDbDumpQueue.isEmpty())
			{
				splitNDRAssetRawTables();
				assetHisDBRowCount = 0;
			}
		}
	}
	
	/**
	 * The metatable row is closed before the new table is created, because
	 * createNDRAssetHistRawTables inserts a fresh -1 row that this update would otherwise close
	 * too. Open rows, LAST_SEEN -1, then move to the new table so later updates find them.
	 */
	private void splitNDRAssetRawTables()
	{
		String oldAssetTbl = assetHisTbl;
		LinkedList criteria = new LinkedList();
		criteria.add(System.currentTimeMillis());
		DBQueryUtil.getInstance().executeUpdate("update NDR_Asset_Metatable set END_INDEX = ? where END_INDEX = -1", criteria);
		createNDRAssetHistRawTables();
		DBQueryUtil.getInstance().executeUpdate("insert into "+ assetHisTbl +" select * from "+ oldAssetTbl +" where LAST_SEEN = -1",null);
		DBQueryUtil.getInstance().executeUpdate("delete from "+ oldAssetTbl +" where LAST_SEEN = -1",null);
	}


	/**
	 * Row fields are asset_id, host_name, display_name, added_time and added_time again for
	 * LAST_SEEN, e.g. 5,h,d,1000,1000.
	 */
	public static void addToNDRAssetBuilder(Long asset_id, String host_name, String display_name, Long added_time)
	{
		ThreadBasedTempAssetBuilder tempBuilder = tempBuilderCache.get(Thread.currentThread());
		if(tempBuilder==null)
		{
			tempBuilder = instance.new ThreadBasedTempAssetBuilder();
			tempBuilderCache.put(Thread.currentThread(), tempBuilder);
		}
		final CustomStrBuilder str = tempBuilder.tempAssetBuilder;
		// The scratch builder is reused for every row of this thread, so it is cleared first.
		str.setLength(0);
			str.append(asset_id); str.append(",");
			str.append(host_name); str.append(",");
			str.append(display_name); str.append(",");
			str.append(added_time);	str.append(","); //ADDED_TIME
			//last_seen is set same as added_time
			str.append(added_time);
			str.append("\n");
			
		// The thread's scratch object also guards the swap in writeAssetContentToFile, so each row
		// lands whole in the buffer that is written out or in its replacement.
		synchronized (tempBuilder)
		{
			ThreadBasedAssetBuilder threadBasedBuilder = builderHash.get(Thread.currentThread());
			if(threadBasedBuilder == null)
			{
				threadBasedBuilder = instance.new ThreadBasedAssetBuilder();
				builderHash.put(Thread.currentThread(), threadBasedBuilder);
			}
			threadBasedBuilder.assetBuilder.append(str.getCharArrRef(), 0, str.getCharCount());
		}
	}
	
	public static void addToNDRAssetHisRawBuilder(Long uid, Long asset_id, Long ip_id, Long mac_id, Long first_seen,
			Long last_seen, long resolved_by)
	{
		// The Long arguments are unboxed for these comparisons, so they must not be null.
		if(asset_id == -1 && ip_id == -1 && mac_id == -1 && first_seen == -1)
		{
			return;
		}
		
		ThreadBasedTempAssetBuilder tempBuilder = tempBuilderCache.get(Thread.currentThread());
		if(tempBuilder == null )
		{
			tempBuilder = instance.new ThreadBasedTempAssetBuilder();
			tempBuilderCache.put(Thread.currentThread(), tempBuilder);
		}
		final CustomStrBuilder str = tempBuilder.tempAssetHistoryBuilder;
		str.setLength(0);
			str.append(uid); str.append(",");
			str.append(asset_id); str.append(",");
			str.append(ip_id); str.append(",");
			str.append(mac_id); str.append(",");
			str.append(first_seen); str.append(",");
			str.append(last_seen); str.append(",");
			str.append(resolved_by); str.append("\n");
			
		ThreadBasedAssetBuilder threadBasedBuilder = null;
		// Held for the append only: writeAssetContentToFile below takes every thread's lock.
		synchronized (tempBuilder)
		{
			threadBasedBuilder = builderHash.get(Thread.currentThread());
			if(threadBasedBuilder == null )
			{
				threadBasedBuilder = instance.new ThreadBasedAssetBuilder();
				builderHash.put(Thread.currentThread(), threadBasedBuilder);
			}
			threadBasedBuilder.assetHistoryBuilder.append(str.getCharArrRef(), 0, str.getCharCount());
			threadBasedBuilder.assetHisBuilderMemoryCount++;
		}
		// Checked outside the lock; the caller's own thread then writes every thread's buffer to
		// file, not just its own.
		if(threadBasedBuilder.assetHisBuilderMemoryCount > NDRStorageUtil.MEMORY_ROW_THRESHOLD)
		{
			writeAssetContentToFile();
		}
	}
	
	/**
	 * Row order asset_id, ip_id, mac_id, first_seen, last_seen is what updateAssetHisInDB reads
	 * back by index.
	 */
	public static void addToNDRAssetHisUpdateBuilder(Long asset_id, Long ip_id, Long mac_id, Long first_seen, Long last_seen)
	{
		ThreadBasedTempAssetBuilder tempBuilder = tempBuilderCache.get(Thread.currentThread());
		if(tempBuilder == null )
		{
			tempBuilder = instance.new ThreadBasedTempAssetBuilder();
			tempBuilderCache.put(Thread.currentThread(), tempBuilder);
		}
		final CustomStrBuilder str = tempBuilder.tempAssetHisUpdateBuilder;
		str.setLength(0);
			str.append(asset_id); str.append(",");
			str.append(ip_id); str.append(",");
			str.append(mac_id); str.append(",");
			str.append(first_seen); str.append(",");
			str.append(last_seen); str.append("\n");
			
		synchronized (tempBuilder)
		{
			ThreadBasedAssetBuilder threadBasedBuilder = builderHash.get(Thread.currentThread());
			if(threadBasedBuilder == null )
			{
				threadBasedBuilder = instance.new ThreadBasedAssetBuilder();
				builderHash.put(Thread.currentThread(), threadBasedBuilder);
			}
			threadBasedBuilder.assetHisUpdateBuilder.append(str.getCharArrRef(), 0, str.getCharCount());
		}
	}

	/**
	 * Runs on the dumper thread and on any producer thread that crossed the memory threshold; the
	 * file lock keeps their writes apart.
	 */
	private static void writeAssetContentToFile()
	{
		final ArrayList<ThreadBasedAssetBuilder> tempList = new ArrayList<ThreadBasedAssetBuilder>();
		// The key set of a ConcurrentHashMap is weakly consistent, so a thread added during this
		// loop may be swapped on the next call instead.
		for(Thread thread : builderHash.keySet())
		{
			// put installs an empty builder and returns the old one. Under the thread's append lock,
			// so later appends from that thread go to the new builder while the old one is written
			// out below.
			synchronized (tempBuilderCache.get(thread))
			{
				tempList.add(builderHash.put(thread, instance.new ThreadBasedAssetBuilder()));
			}
		}
		
		FILEWRITERLOCK.lock();
		try
		{
			// Writers are opened lazily with the current names, so the first write after a rename
			// creates the next set of files.
			initAssetFileWriters();
			for(ThreadBasedAssetBuilder builder:tempList)
			{
				if(builder.assetHistoryBuilder != null && builder.assetHistoryBuilder.getCharCount() > 0)
				{
					assetHisWriter.write(builder.assetHistoryBuilder.getCharArrRef(), 0, builder.assetHistoryBuilder.getCharCount());
					// PrintWriter auto-flush does not apply to write, so each write is flushed
					// explicitly.
					assetHisWriter.flush();
					assetHisFileRowCount += builder.assetHisBuilderMemoryCount;
					builder.assetHisBuilderMemoryCount = 0;
				}
				
				if(builder.assetBuilder != null && builder.assetBuilder.getCharCount() > 0)
				{
					assetWriter.write(builder.assetBuilder.getCharArrRef(), 0, builder.assetBuilder.getCharCount());
					assetWriter.flush();
				}
				
				if(builder.assetHisUpdateBuilder != null && builder.assetHisUpdateBuilder.getCharCount() > 0)
				{
					assetHisUpdateWriter.write(builder.assetHisUpdateBuilder.getCharArrRef(), 0, builder.assetHisUpdateBuilder.getCharCount());
					assetHisUpdateWriter.flush();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			FILEWRITERLOCK.unlock();
		}
	}
	
	
	/**
	 * Called only with FILEWRITERLOCK held; each file is opened without append, so an existing
	 * file of that name is truncated.
	 */
	private static void initAssetFileWriters()
	{
		try
		{
			if(assetHisWriter == null)
			{
				final File assetHisFile = new File(tmpFileLoc + assetHisFileName);
				assetHisFile.createNewFile();
				final FileWriter aWriter = new FileWriter(assetHisFile, false);
				assetHisWriter = new PrintWriter(new BufferedWriter(aWriter), true);
			}
			if(assetWriter == null)
			{
				final File assetFile = new File(tmpFileLoc + assetFileName);
				assetFile.createNewFile();
				final FileWriter aWriter = new FileWriter(assetFile, false);
				assetWriter = new PrintWriter(new BufferedWriter(aWriter), true);
			}
			if(assetHisUpdateWriter == null)
			{
				final File assetHisUpdateFile = new File(tmpFileLoc + assetHisUpdateFileName);
				assetHisUpdateFile.createNewFile();
				final FileWriter aWriter = new FileWriter(assetHisUpdateFile, false);
				assetHisUpdateWriter = new PrintWriter(new BufferedWriter(aWriter), true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Setting each writer to null makes the next initAssetFileWriters open files under the new
	 * names set here.
	 */
	private void closeAssetFileWriters()
	{
		FILEWRITERLOCK.lock();
		try
		{
			if(assetHisWriter != null) 
			{
				assetHisWriter.close(); //closing also flushes
				assetHisWriter = null;
			}
			if(assetWriter != null) 
			{
				assetWriter.close();
				assetWriter = null;
			}
			if(assetHisUpdateWriter != null)
			{
				assetHisUpdateWriter.close();
				assetHisUpdateWriter = null;
			}
			long millis = System.currentTimeMillis();
			assetHisFileName = "NDR_AssetHistory_"+ millis + ".txt";
			assetFileName = "NDR_Assets_"+ millis + ".txt";
			assetHisUpdateFileName = "NDR_AssetHistory_update_"+ millis + ".txt";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			FILEWRITERLOCK.unlock();
		}
	}
	
	/**
	 * Waits on the queue monitor and then drains the queue from its head; a notify sent while it
	 * is draining is not seen, and later entries wait for the next one.
	 */
	class AssetBulkDumpThread implements Runnable
	{

		@Override
		public void run()
		{
			while(!isShutdown)
			{
				try
				{
					synchronized (assetDbDumpQueue)
					{
						assetDbDumpQueue.wait();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				String[] dumpString =  null;
				// peek keeps the entry at the head while its file loads; entries offered meanwhile
				// are handled in this same loop.
				while((dumpString = assetDbDumpQueue.peek()) != null)
				{
					Connection con =null;
					try
					{
						File tmpFile = new File(tmpFileLoc + dumpString[0]);
						if(!tmpFile.exists())
						{
							// The finally block still runs on continue, so an entry whose file is
							// missing is polled and dropped.
							continue;
						}
						
						boolean isUpdate = Boolean.parseBoolean(dumpString[3]);
						String filePath = tmpFile.getCanonicalPath();
					
						long sTime = System.currentTimeMillis();
						LOGGER.log(Level.FINER, "Going to dump Asset data from file " + filePath);
						// The load path uses forward slashes on every platform.
						filePath = filePath.replace('\\', '/');
						
						con = RelationalAPI.getInstance().getConnection();
						
						if(isUpdate)
						{
							// updateAssetHisInDB logs its exceptions and does not rethrow them, so
							// the file is deleted below either way.
							updateAssetHisInDB(dumpString[0], dumpString[1]);
						}
						else
						{
							// Loads the comma-separated file into the queued table, with the
							// queued column list or null for the history table.
							DBDumpUtil.getInstance().loadPSqlTable(filePath, dumpString[1],",", con, dumpString[2], null);
						}
						LOGGER.log(Level.FINER, "Time taken to dump Asset data from file " + filePath + " is " + ( System.currentTimeMillis() - sTime ));
						// Deletion happens only after a successful load. On an exception the file
						// stays, but its queue entry is still dropped below.
						tmpFile.delete();
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// The entry leaves the queue once handled, so an empty queue means no load
						// is pending.
						assetDbDumpQueue.poll();
						try
						{
							if (con != null)
							{
								con.close();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	private void loadTable(String fileName, String tblName, String[] columns, boolean isUpdate)
	{
		// For ASSET_COLUMNS this gives "(ASSET_ID,HOST_NAME,DISPLAY_NAME,ADDED_TIME,LAST_SEEN)";
		// history files pass null.
		final String sqlFormattedString = columns != null ? "(" + String.join(",", columns) + ")" : null;
		assetDbDumpQueue.offer(new String[] {fileName, tblName, sqlFormattedString, String.valueOf(isUpdate)});
	}
	
	/**
	 * The table name comes from the queue entry and hides the static field, so updates go to the
	 * table that was current when the file was queued.
	 */
	public void updateAssetHisInDB( String fileName, String assetHisTbl)
	{
		try
		{
			int count = 0;
			long stime = System.currentTimeMillis();
			File tmpFile = new File(tmpFileLoc + fileName);
			if(tmpFile.exists())
			{
				String filePath = tmpFile.getCanonicalPath();
				
				LOGGER.log(Level.FINER, "Going to dump Asset data from file " + filePath);
				
				filePath = filePath.replace('\\', '/');
				
				String qry = "update " + assetHisTbl + " set LAST_SEEN = ? where ASSET_ID = ? AND IP_ID = ? AND MAC_ID = ? "
						+ "AND FIRST_SEEN = ? AND LAST_SEEN = ?";
				boolean doUpdate = false; 
				try(Connection conn = RelationalAPI.getInstance().getConnection();
						PreparedStatement pstmt = conn.prepareStatement(qry)
					)
				{
					StringBuilder str = new StringBuilder();
					str.append("Going to update Last seen for :");
					try(FileReader fr = new FileReader(filePath);
								BufferedReader br = new BufferedReader(fr);
							)
					{
						String line;
						// All lines go into one batch, run after the whole file is read; a line
						// that fails to parse ends the method before any update runs.
						while (( line = br.readLine()) != null)
						{
							String[] columns = line.split(",");
							Long asset_id = Long.parseLong(columns[0]);
							Long ip_id = Long.parseLong(columns[1]);
							Long mac_id = Long.parseLong(columns[2]);
							Long first_seen = Long.parseLong(columns[3]);
							Long last_seen = Long.parseLong(columns[4]);
							
							pstmt.setLong(1, last_seen);
							pstmt.setLong(2, asset_id);
							pstmt.setLong(3, ip_id);
							pstmt.setLong(4, mac_id);
							pstmt.setLong(5, first_seen);
							pstmt.setLong(6, -1);
							pstmt.addBatch();
							
							doUpdate =  true;
							str.append("[").append(line).append("],");
							count++;
							
						}
					}
					if(doUpdate)
					{
						LOGGER.info(str.toString());
						LOGGER.info("File row count :" +count);
						pstmt.executeBatch();
					} 
				}
				tmpFile.delete();
			}
			AssetsDiscoveryUtil.getInstance().memoryStatus();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Each thread formats one row at a time here before appending it; the object is also that
	 * thread's lock.
	 */
	class ThreadBasedTempAssetBuilder
	{
		private CustomStrBuilder tempAssetBuilder = new CustomStrBuilder();
		private CustomStrBuilder tempAssetHistoryBuilder = new CustomStrBuilder();
		private CustomStrBuilder tempAssetHisUpdateBuilder = new CustomStrBuilder();
	}
	/**
	 * Holds a thread's rows between writes to file; the count is of history rows only and drives
	 * the memory threshold.
	 */
	class ThreadBasedAssetBuilder
	{
		private long assetHisBuilderMemoryCount = 0;
		private CustomStrBuilder assetBuilder = new CustomStrBuilder();
		private CustomStrBuilder assetHistoryBuilder = new CustomStrBuilder();
		private CustomStrBuilder assetHisUpdateBuilder = new CustomStrBuilder();
	}
}
