/*
 * Controls the lifecycle of the NDR engine and reports NDR and NBA add-on status between
 * collectors and the central server. Edition and license checks, with the cached upgrade and
 * database flags, decide whether NDR is offered as a promotion or as an add-on, and whether the
 * engine is enabled from the isNDRShutdown parameter. startNDREngine prepares the Cstore tables,
 * starts the dumper and logger threads, then loads the catalogs listed in parameters.
 * stopNDREngine reverses this, clearing catalogs only on a real shutdown. The two status methods
 * choose a branch from the server's role.
 */
package com.adventnet.ndr.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ndr.assets.AssetDumperThread;
import com.adventnet.ndr.catalog.Catalog;
import com.adventnet.ndr.catalog.ParameterCatalog;
import com.adventnet.ndr.db.NDRCatalogDumper;
import com.adventnet.ndr.dedup.DedupEngine;
import com.adventnet.ndr.engine.NDREngineLogger;
import com.adventnet.ndr.engine.NDRPerformanceChecker;
import com.adventnet.ndr.meta.Parameter;
import com.adventnet.ndr.storage.NDRRawDumperThread;
import com.adventnet.ndr.storage.NDRStorageUtil;
import com.adventnet.ndr.util.NDRLongUtil;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.OPMEENFAUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class NDRServiceUtil {

    public static Logger sysout = Logger.getLogger("systemprint");

    /**
     * Read once when the class loads; a missing system property gives false.
     */
    public static final boolean DISABLE_MARKOV_MODEL = Boolean.parseBoolean(System.getProperty("NDR_DISABLE_ML_MARKOV_MODEL", "false"));
    /**
     * Shared by the logger start and stop methods; null means no logger thread is running.
     */
    private static Thread loggerThread = null;
    /**
     * Stays 0 until startNDREngine loads its catalogs successfully.
     */
    public static Long ndrFirstStartTime = 0L;
    
    /**
     * The system property is read and cached on the first call only, but the license check runs on
     * every call, so losing the NBA license turns this false even when the cached flag is true.
     */
    private static boolean isUpgradedWithASAM() {
    	if(isUpgradedWithASAM == null) {
    		isUpgradedWithASAM = Boolean.parseBoolean(NetFlowUtil.getInstance().getSystemProp("NFA_UPGRADED_WITH_ASAM"));
    	}
    	return isUpgradedWithASAM && LicenseFrameWorkAPI.getInstance().isNetFlowNBALicenseAvailable();
	}
    
    /**
     * Overrides the cached ASAM upgrade flag.
     * @param isUpgradedWithASAM
     */
    public static void setUpgradedWithASAM(boolean isUpgradedWithASAM) {
    	NDRServiceUtil.isUpgradedWithASAM = isUpgradedWithASAM;
    }

    private static Boolean isUpgradedWithASAM = null;
    private static Boolean isNDRSupportedSetup = null;
    
    private static boolean isNDRSupportedSetup() {
    	if(isNDRSupportedSetup == null) {
    		// Cached on first use: the setup counts as supported only when both Cstore checks
    		// return null.
    		isNDRSupportedSetup = (CstoreUtil.getInstance().isPgsqlInstallation() == null && CstoreUtil.getInstance().isBundledPgsql() == null); 
    	}
    	// Only the database result is cached; the edition flags are read on each call.
    	return isNDRSupportedSetup && (
    			(NmsUtil.isNetFlow && !NmsUtil.isNFAStdEdition) || NmsUtil.isOPMPLUSEssential || NmsUtil.isOPMEssential || NmsUtil.isOPMProbe_OR_OPMPlusProbe
    			);
    }
    
    
    public static boolean isNDRSupportedOPMSetup() {
    	// Shares the cached database flag with isNDRSupportedSetup but accepts only the OPM
    	// editions and probes, not the NetFlow edition branch.
    	if(isNDRSupportedSetup == null) {
    		isNDRSupportedSetup = (CstoreUtil.getInstance().isPgsqlInstallation() == null && CstoreUtil.getInstance().isBundledPgsql() == null); 
    	}
    	return isNDRSupportedSetup && (
    			NmsUtil.isOPMPLUSEssential || NmsUtil.isOPMEssential || NmsUtil.isOPMProbe_OR_OPMPlusProbe);
    }
    
    public static boolean showNDRPromotion() {
		// Both checks need a supported setup, so this and isNDRAddOnAvailable are never true
		// together; an upgrade with ASAM plus an NBA license shows the promotion instead of the
		// add-on.
		if(isUpgradedWithASAM() && isNDRSupportedSetup()) {
			return true;
		}
		return false;
	}
    
    public static boolean isNDRAddOnAvailable() {
		// For example, on a supported setup with no NBA license, isUpgradedWithASAM() is false, so
		// the add-on is available.
		if(!isUpgradedWithASAM() && isNDRSupportedSetup()) {
			return true;
		}
		return false;
	}

    public static boolean isNDREngineEnabled() {
        if(!isNDRAddOnAvailable()) {
            return false;
        }
        if(!ParameterCatalog.getInstance().isInit()) {
            ParameterCatalog.getInstance().reinit();
        }
        // The engine counts as enabled only when isNDRShutdown exists and equals "false" ignoring
        // case; a missing parameter means disabled.
        return ParameterCatalog.getInstance().get("isNDRShutdown") != null && ParameterCatalog.getInstance().get("isNDRShutdown").getValue().equalsIgnoreCase("false");
    }
    private static boolean isRunning = false;

    public static boolean isNDREngineRunning() {
        return isRunning;
    }

    /**
     * Returns 0 when the add-on is unavailable or the parameter is missing; a non-numeric value
     * makes Long.parseLong throw NumberFormatException.
     */
    public static long getNDRStoragePeriod() {
        if(!ParameterCatalog.getInstance().isInit()) {
            ParameterCatalog.getInstance().reinit();
        }
        if(isNDRAddOnAvailable() && ParameterCatalog.getInstance().get("NDRStoragePeriod") != null){
            return Long.parseLong(ParameterCatalog.getInstance().get("NDRStoragePeriod").getValue());
        }
        return 0L;
    }
    
    public static boolean startNDREngine(){
        // A second call while running, or a call while disabled, starts nothing and just reports
        // the current state.
        if(isRunning || !isNDREngineEnabled()) {
            return isRunning;
        }
        // A missing resource table is taken as a first start, so the start time is recorded only
        // when the tables are created.
        if(!CstoreUtil.getInstance().isCStoreTableExists(NDRStorageUtil.NDR_RESOURCE_TABLE)){
            NDRStorageUtil.createNDRCstoreTables();

            Parameter param = ParameterCatalog.getInstance().get("NDRFirstStartTime");
            param.setValue(String.valueOf(System.currentTimeMillis()));
            ParameterCatalog.getInstance().updateDB(new Parameter[]{param});
        }
        if(!CstoreUtil.getInstance().isCStoreTableExists(NDRStorageUtil.NDR_ASSET_AGG_METATABLE)){
			sysout.info("Creating NDR Asset Cstore tables...");
            NDRStorageUtil.createNDRAssetCstoreTables();
        }
        // The dumper threads start before the catalogs load and keep running even if loading
        // fails.
        startNDRRawDumperThread();
        startNDRAssetDumperThread();
       
        if(loadCatalogs(getCatalogs())) {
            ndrFirstStartTime = NDRLongUtil.getInstance().getCachedLong(Long.parseLong(ParameterCatalog.getInstance().get("NDRFirstStartTime").getValue()));
            sysout.info("NDR processing started successfully");
        }
        else {
            sysout.info("-----------------NDR Engine failed to start----------");
        }
        // Reached whether or not the catalogs loaded; a failure is only logged.
        isRunning = true;
        startNDREngineLogger();
        // The performance scheduler runs only on OPM setups, and stopNDREngine checks the same
        // condition before stopping it.
        if(isNDRSupportedOPMSetup()){
            NDRPerformanceChecker.startPerformanceCheckScheduler();
        }
        
        DedupEngine.getInstance().startDedupDumper();
        
        NDRAlertService.startNDRAlertEngine();
        
        return isRunning;
    }
    
    public static boolean stopNDREngine(boolean isProductShutdown) {
        if(isRunning){
            AssetDumperThread.stop();
            DedupEngine.getInstance().shutdownDeDup();
            NDRAlertService.stopNDRAlertEngine();
            
            Parameter param = ParameterCatalog.getInstance().get("isNDRShutdown");
            // Catalogs stay loaded and the logger keeps running on a stop that is neither a
            // product shutdown nor a stop with isNDRShutdown set to true, so a later start can
            // reuse them.
            if(isProductShutdown || (param != null && param.getValue().equalsIgnoreCase("true"))) {
                clearCatalogs(getCatalogs());
                stopNDREngineLogger();
                sysout.info("NDR processing stopped successfully");
            }
            if(isNDRSupportedOPMSetup()){
                NDRPerformanceChecker.stopPerformanceCheckScheduler();
            }
            isRunning = false;
        }
        // This returns false on every path: either the engine was not running, or it has just been
        // marked stopped.
        return isRunning;
    }

    /**
     * Joins the comma-separated ENGINE_CATALOGS and APPLICATION_CATALOGS values, engine ones
     * first; "A,B" and "C" give [A, B, C]. Entries are not trimmed here, and the array is empty
     * when neither parameter exists.
     */
    public static String[] getCatalogs() {
        if(!ParameterCatalog.getInstance().isInit()) {
            ParameterCatalog.getInstance().reinit();
        }
        String[] engctlgs = null;
        Parameter eparam = ParameterCatalog.getInstance().get("ENGINE_CATALOGS");
        if(eparam != null) {
            String value = eparam.getValue();
            engctlgs = value.split(",");
        }
        String[] applnctlgs = null;
        Parameter aparam = ParameterCatalog.getInstance().get("APPLICATION_CATALOGS");
        if(aparam != null) {
            String value = aparam.getValue();
            applnctlgs = value.split(",");
        }

        int ectlgsval = ((engctlgs == null) ? 0 : engctlgs.length);
        int actlgsval = ((applnctlgs == null) ? 0 : applnctlgs.length);
        String[] ctlgs = new String[ectlgsval+actlgsval];

        for(int i = 0 ; i < ectlgsval ; i++) {
            ctlgs[i] = engctlgs[i];
        }
        for(int i = 0 ; i < actlgsval ; i++) {
            ctlgs[i+ectlgsval] = applnctlgs[i];
        }

        return ctlgs;
    }

    // Initializes each NDR catalog class through its static getInstance()
    private static  boolean loadCatalogs(String[] ctlgs) {
        if(ctlgs == null || ctlgs.length == 0) {
            return false;
        }
        try {
        for(int i = 0 ; i < ctlgs.length ; i++) {
            // Names outside the catalog package are skipped, neither loaded nor counted as
            // failures.
            if(ctlgs[i].trim().startsWith("com.adventnet.ndr.catalog")) {
                Class cls = Class.forName(ctlgs[i].trim());
                Method met = cls.getMethod("getInstance");
                Catalog ctlg = (Catalog)met.invoke(null);
                if(!ctlg.isInit()) {
                    ctlg.reinit();
                    // Stops at the first catalog that stays uninitialised after reinit, so
                    // catalogs after it in the list are not loaded.
                    if(!ctlg.isInit()) {
                        return false;
                    }
                }
            }
        }
    }
    catch(Exception ex) {
        ex.printStackTrace();
        return false;
        }
        return true;
    }

    private static void clearCatalogs(String[] ctlgs) {
        if(ctlgs == null || ctlgs.length == 0) {
            return;
        }
        try {
        for(int i = 0 ; i < ctlgs.length ; i++) {
            if(ctlgs[i].trim().startsWith("com.adventnet.ndr.catalog")) {
                Class cls = Class.forName(ctlgs[i].trim());
                Method met = cls.getMethod("getInstance");
                Catalog ctlg = (Catalog)met.invoke(null);
                // An exception ends the loop, so catalogs later in the list stay loaded.
                if(ctlg.isInit()) {
                    ctlg.clear();
                }
            }
        }
    }
        catch(Exception ex) {
        ex.printStackTrace();
    }
    }

    private static void startNDRRawDumperThread() {
        // The static isRunning flag on each dumper prevents a second thread when the engine is
        // restarted.
        if(!NDRRawDumperThread.isRunning) {
            Thread ndrRawThread = new Thread(NDRRawDumperThread.getInstance());
            ndrRawThread.start();
        }
    }
    
    private static void startNDRAssetDumperThread() {
        if(!AssetDumperThread.isRunning) {
            Thread ndrAssetThread = new Thread(AssetDumperThread.getInstance());
            ndrAssetThread.start();
        }
    }

    private static void startNDREngineLogger() {
        // A new logger thread is created only after stopNDREngineLogger has reset the field to
        // null.
        if(loggerThread == null){
            loggerThread = new Thread(new NDREngineLogger());
            loggerThread.start();
        }
    }

    private static void stopNDREngineLogger() {
        if(loggerThread != null){
            // Interrupting is the only stop signal sent; the thread is not joined.
            loggerThread.interrupt();
            loggerThread = null;
        }
    }

    private static void updateNewCatalogsToDB() {
        NDRCatalogDumper.getInstance().dumpCatalogsToDB();
    }


    /**
     * send NBA NDR Status to central
     */
	public static void sendNDRNBAStatusToCentral() {
		try {
       		// The branches are checked in order, so an internal collector never takes the
       		// collector-server or probe path. An internal collector writes its status straight
       		// into the central properties table and its cached CollectorDetails.
       		if(NFAEEMigration.getInstance().isInternalColl()){
       			NFAEEUtil.getInstance().addOrUpdateInNFACentralPropertiesTable(NFAEEConstants.collDetails.getCollID(), "isNBAAddon", LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable()+"");
       			NFAEEUtil.getInstance().addOrUpdateInNFACentralPropertiesTable(NFAEEConstants.collDetails.getCollID(), "isNDRAddon", isNDRAddOnAvailable()+"");
					CollectorDetails.getCollDetails(NFAEEConstants.collDetails.getCollID()).setIsNBAAddon(LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable()+"");
					CollectorDetails.getCollDetails(NFAEEConstants.collDetails.getCollID()).setIsNDRAddon(isNDRAddOnAvailable()+"");
        		} else if(NFAEEUtil.getInstance().isCollectorServer()) {
					// A collector server sends its status as a map through CriticalDataSender and
					// then updates its own details; the flags travel as the strings "true" or
					// "false".
					HashMap<String,String>statusMap = new HashMap<String,String>();
	       			statusMap.put("COLL_NBA_NDR_STATUS", "true");
					statusMap.put("collID", NFAEEConstants.collDetails.getCollID()+"");
	       			statusMap.put("isNBAAddon", LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable()+"");
	       			statusMap.put("isNDRAddon", isNDRAddOnAvailable()+"");
	       			CriticalDataSender.getInstance().informServer(statusMap,"COLL_NBA_NDR_STATUS",false);
					NFAEEConstants.collDetails.setIsNBAAddon(LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable()+"");
					NFAEEConstants.collDetails.setIsNDRAddon(isNDRAddOnAvailable()+"");
        		} else if(OPMEENFAUtil.getInstance().isOPMEEProbe()) {
        			// A probe wraps the status map in a DataObject tagged with its region ID
        			// before sending it to the central server.
        			HashMap<String,String>statusMap = new HashMap<String,String>();
	       			statusMap.put("isNBAAddon", LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable()+"");
	       			statusMap.put("isNDRAddon", isNDRAddOnAvailable()+"");
	       			Map<String, Object> sendToCentralMap = new HashMap<String, Object>();
	       			// operation type and transfer codes expected by the central server
	       			sendToCentralMap.put("OperationType", 53);
	       			sendToCentralMap.put("ResourceObject", statusMap);
	       			DataObject dataObject = DataObjectUtil.getDataObject(sendToCentralMap);
					dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
	       			ITOMEEDataTransfer.getInstance().sendData(dataObject,3101,1);
        		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
     * populate NDR NBA Status
     */
	public static void populateNDRNBAStatus() {
		try {
			// An internal collector writes its own status first, so a reporting server reading the
			// table below also sees that collector's current values.
			if(NFAEEMigration.getInstance().isInternalColl()){
				sendNDRNBAStatusToCentral();
			}
       		if(NFAEEUtil.getInstance().isReportingServer()) {
       			SelectQueryImpl sq = new SelectQueryImpl(new Table("NFACentral_Properties"));
       			sq.addSelectColumn(new Column("NFACentral_Properties", "*"));
       			// Reads only the isNBAAddon and isNDRAddon rows from every collector.
       			sq.setCriteria(new Criteria(new Column("NFACentral_Properties", "PARAMETER"), new String[]{"isNBAAddon","isNDRAddon"}, 8));
       			com.adventnet.persistence.DataObject dObject = DataAccess.get(sq);
       			Iterator<Row> itr = dObject.getRows("NFACentral_Properties");

       			while(itr.hasNext()){
       				Row row = itr.next();
       				long collID = (long)row.get("COLLECTOR_ID");
       				String parameter = (String)row.get("PARAMETER");
       				String paramValue = (String)row.get("PARAMVALUE");
       				// Each row updates a single flag on the cached details of its collector; rows
       				// with other parameters are ignored.
       				if("isNBAAddon".equalsIgnoreCase(parameter)){
       					CollectorDetails.getCollDetails(collID).setIsNBAAddon(paramValue);
       				} else if("isNDRAddon".equalsIgnoreCase(parameter)){
       					CollectorDetails.getCollDetails(collID).setIsNDRAddon(paramValue);
       				}

       			}
       		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
