/*
 * Runs network discovery on a background thread for a list of network ids. For each network it
 * reads the discovery configuration row and turns the from/to addresses into an inclusive range of
 * numeric IPs. It marks the row IN_PROGRESS and passes the range to a scan manager, which groups
 * hosts into bundles. Each bundle's non-DC hosts are queued as asynchronous "ScanDevice" tasks
 * that share one node listener and the scan count updater. The row is then marked DISCOVERED, and
 * any error rows are saved. run() sets thread-local helpdesk, user and credential first, and
 * afterwards waits for sibling child threads before removing the running-scan entry.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.task.DiscoverNodeListener;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SDPDCScanBundle;
import com.calvodex.servicedesk.asset.util.SDPDCScanManager;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class NetworkDiscoveryThread extends Thread {

    private String[] networkAddArr;
    public static int AGENTPORT = 8001;
    private ScanCountUpdater scu = null;
    /**
     * Static, yet reassigned by every constructor call, so it is set before run() uses it.
     */
    private static Logger logger;
    /**
     * Only the part before the first underscore is used to check for sibling child threads; for
     * example, "77_3" is checked as "77". The whole token is used for removal and for the
     * job-manager calls.
     */
    private String auditToken = null;
    /**
     * Null or "-1" means no site; any other value is parsed as a Long site id during discovery.
     */
    private String site = null;
    private Long networkId = null;
    private Long userID = null;
    private Credential cred = null;

    public NetworkDiscoveryThread(String[] networkAdd, ScanCountUpdater scu, String auditTokenArg, String site, Long networkId, Long userID, Credential cred) {
        this.networkAddArr = networkAdd;
        logger = Logger.getLogger(NetworkDiscoveryThread.class.getName());
        this.scu = scu;
        this.auditToken = auditTokenArg;
        this.site = site;
        this.networkId = networkId;
        this.userID = userID;
        this.cred = cred;
    }

    public void run() {
        // Captured so that the finally block can put back the caller's value, even when that value
        // is null.
        Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            if (currHelpdeskId == null) {
                // The default helpdesk is filled in only when the thread has none, so an inherited
                // helpdesk is kept.
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            if (userID != null) {
                MDHThreadLocal.setUserId(userID);
            }
            if (cred != null) {
                AuthUtil.setUserCredential(cred);
            }

            handleDiscovery(networkAddArr);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during discovery.", e);
        } finally {
            try {
                int retryCount = 0;
                // Polls every 3 seconds and stops after 200 tries (200 × 3 s = 600 s, ten
                // minutes), then goes on whether or not the siblings have finished.
                while(CommonAssetUtil.getInstance().isOtherChildThreadRunning(auditToken.split("_")[0])){ //Checking for 10 mins that other child threads completed or not
                    Thread.sleep(3000);
                    logger.log(Level.INFO, "In "+auditToken.split("_")[0]+" scan is waiting for other child threads to complete");
                    
                    retryCount++;
                    if(retryCount == 200){
                        break;
                    }
                } 
                
                logger.log(Level.INFO, "In "+auditToken.split("_")[0]+" scan thread is completed");
                CommonAssetUtil.getInstance().removeRunningScanDetail(auditToken);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception during removeScanDetail in autoComplete Network Scan :"+e);
                // If the wait or the first removal throws, removal is tried once more, so the
                // running-scan entry does not stay behind.
                try {
                    CommonAssetUtil.getInstance().removeRunningScanDetail(auditToken);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception during removeScanDetail in autoComplete Network Scan :"+e);
                }
            }
            // Only the helpdesk id is restored here; the user id and credential set at the start
            // are left on the thread.
            MDHThreadLocal.setHelpdeskId(currHelpdeskId);
        }
    }

    /**
     * Handles each network id on its own: an exception for one network is logged at the end of the
     * loop body, and the next id still runs.
     */
    private void handleDiscovery(String[] networkAddArr) throws Exception {
        DataObject errorLog = null;
        if (networkAddArr == null || networkAddArr.length == 0) {
            logger.log(Level.INFO, "No networks passed for discovery.");
            return;
        }

        for (int l = 0; l < networkAddArr.length; l++) {
            String networkAddId = networkAddArr[l];
            String networkAdd = null;
            String fromNetworkAdd = null;
            String toNetworkAdd = null;
            // Defaults to TRUE and is replaced by the WINDOWSAGENTSCAN value whenever the
            // configuration row is present.
            Boolean isAgentScan = Boolean.TRUE;

            logger.log(Level.INFO, "Going to start IP discovery for : {0}", networkAddId);
            try {
                // A fresh error log for each network; it is saved at the end only if rows were
                // added to it.
                errorLog = ResourcesUtil.getInstance().constructDataObject();
                DataObject dObject = AssetUtil.getInstance().getNetworkInfo(new Long(networkAddId));
                dObject = (DataObject) dObject.clone();

                if (dObject.isEmpty()) {
                    logger.log(Level.SEVERE, "Network details are missing for the network : {0}.  Hence cannot discover the network.", networkAddId);
                } else {
                    Row baseRow = null;
                    if (dObject.containsTable("DiscoveryConfiguration")) {
                        baseRow = dObject.getFirstRow("DiscoveryConfiguration");
                        networkAdd = (String) baseRow.get("NETWORKADDRESS");
                        fromNetworkAdd = (String) baseRow.get("FROMIPADDRESS");
                        toNetworkAdd = (String) baseRow.get("TOIPADDRESS");
                        isAgentScan = ((Boolean) baseRow.get("WINDOWSAGENTSCAN"));
                    }

                    // Both ends are included: if the numeric values are 100 and 110, ips is 110 −
                    // 100 + 1 = 11.
                    long fromNetAddr = IpUtil.getAddrLong(fromNetworkAdd);
                    long toNetAddr = IpUtil.getAddrLong(toNetworkAdd);
                    long ips = (toNetAddr - fromNetAddr) + 1;

                    try{
                        // If the IN_PROGRESS update fails, the failure is logged and recorded in
                        // the error log, and discovery goes on anyway.
                        baseRow.set("DISCOVERYSTATUS", "IN_PROGRESS");
                        dObject.updateRow(baseRow);
                        dObject = ResourcesUtil.getInstance().update(dObject);
                    }
                    catch(Exception updateE){
                        String em = "Problem while setting discovery status in the network : " + networkAdd + " to IN_PROGRESS";
                        logger.log(Level.SEVERE, em, updateE);
                        errorLog.addRow( AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
                    }

                    // The range size is cast to int for the updater, while the job manager below
                    // gets the long value.
                    scu.upDateTotalCount((int)ips);
                    // One listener is shared by every host task queued for this network.
                    DiscoverNodeListener list = new DiscoverNodeListener(scu);

                    Long siteId = null;
                    if (site != null && !"-1".equals(site)) {
                        siteId = Long.parseLong(site);
                        SDPJobManager.updateSiteIdForAuditTokens(siteId, null, auditToken);
                    }

                    // DC use needs three things in turn: DC is configured, UEM is compatible, and
                    // an API key is found for the user. Each failed check clears isDCReady, which
                    // is then passed on to the scan manager.
                    Boolean isDCReady = true;
                    if(!DCBundlingUtil.getInstance().isDCConfigured()){
                        isDCReady = false;
                        logger.log(Level.INFO, "DC is not configured/reachable");
                    }
                    SDPJobManager.setDCStatus(isDCReady, null, auditToken);

                    String dcAPIKey = null;
                    if(isDCReady && !UEMMetaDataUtil.isUEMCompatible()){
                        SDPJobManager.setDCNotCompatible(false ,null, auditToken);
                        isDCReady = false;
                    }

                    try {
                        if(isDCReady){
                            DCAPIChannel apiChannel = new DCAPIChannel();
                            // Any exception while getting the key is treated as the user not being
                            // present in DC, and that status is recorded.
                            dcAPIKey = apiChannel.getAPIKeyOfDCForUser();
                            SDPJobManager.setNonDCUserStatus(false, null, auditToken);
                        }
                    } catch (Exception e) {
                        isDCReady = false;
                        logger.log(Level.INFO, "User is not available in DC to perform network scan");
                        SDPJobManager.setNonDCUserStatus(true, null, auditToken);
                    }

                    SDPJobManager.updateTotalCountForAuditTokens(ips, null, auditToken);

                    // rangeClosed boxes every address from fromNetAddr to toNetAddr, so the list
                    // holds ips entries; for 100..110 that is 11 Longs.
                    SDPDCScanManager scanManager = new SDPDCScanManager(LongStream.rangeClosed(fromNetAddr, toNetAddr).boxed().collect(Collectors.toList()), "Network scan", "resource_ips", auditToken, null, siteId, null, networkId, isAgentScan, isDCReady, dcAPIKey);
                    scanManager.handleDCManagedScan();
                    
                    // The excluded devices are written to the error log as one row, not one row
                    // per device, and the same is done for scan-disabled ones below.
                    ArrayList<String> excludeList = scanManager.getExcludeList();
                    if(excludeList.size() > 0){
                        errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device(s) excluded during Network scan:  " + excludeList.toString(), "Inventory", "-"));
                    }
                    
                    ArrayList<String> scanDisabledList = scanManager.getScanDisabledList();
                    if(scanDisabledList.size() > 0){
                        errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device excluded during Network scan as workstation is in a resource state for which scan is disabled. " + scanDisabledList.toString(), "Inventory", "-"));
                    }

                    List<SDPDCScanBundle> bundlesList = scanManager.getAllBundles();
                    for (int i = 0; i < bundlesList.size(); i++) {
                        SDPDCScanBundle bundle = bundlesList.get(i);
                        // Only each bundle's non-DC assets are scheduled in this loop.
                        List nonDCList = bundle.getNonDCAssets();
                        for (int j = 0; j < nonDCList.size(); j++) {
                            String host = (String) (nonDCList.get(j));
                            // The request count goes up before scheduling, so a host whose task
                            // fails to queue is still counted.
                            scu.upDateRequestCount(host);
                            try {
                                logger.log(Level.INFO, "Going to discover the host : {0}", host);
                                // Task properties. SITE is added whenever site is non-null,
                                // including "-1", whereas siteId above leaves out "-1".
                                HashMap os = new HashMap();
                                os.put("IPDISCOVERY", "true");
                                os.put("WORKSTATIONNAME", host);
                                os.put("ISAGENTSCAN", isAgentScan);
                                os.put("NETWORKID", networkAddId);
                                os.put("AUDIT_TOKEN", auditToken);
                                os.put("LISTENER", list);
                                os.put("userID", userID);
                                os.put("cred", cred);
                                if (site != null) {
                                    os.put("SITE", site);
                                }
                                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                                Scheduler sc = rUtil.getTaskEngine();
                                // The task is queued asynchronously in the "AssetScan" group. A
                                // failure is logged for that host only, and the remaining hosts
                                // are still queued.
                                sc.executeAsynchronously(rUtil.getTaskClassName("ScanDevice"), 10L, null, null, -1, os, "AssetScan");
                            } catch (Exception ex) {
                                String message = "Exception occured while discovering device data with ip : " + host;
                                logger.log(Level.SEVERE, message, ex);
                            }
                        }
                    }
                    
                    try{
                        // The row is read again from the object returned by the earlier update,
                        // and not from the row object used before.
                        baseRow = dObject.getFirstRow("DiscoveryConfiguration");
                        baseRow.set("DISCOVERYSTATUS", "DISCOVERED");
                        baseRow.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()) );
                        dObject.updateRow(baseRow);
                        dObject = ResourcesUtil.getInstance().update(dObject);
                    }
                    catch(Exception updateE){
                        String em = "Problem while setting discovery status in the network : " + networkAdd + " to DISCOVERED";
                        logger.log(Level.SEVERE, em, updateE);
                        errorLog.addRow( AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
                    }
                    if(!errorLog.isEmpty()){
                        ResourcesUtil.getInstance().add(errorLog);
                    }
                }
            } catch (Exception ex) {
                // An exception here ends the work for this network, so its status is not set to
                // DISCOVERED and its error log is not saved.
                String message = "Exception while discovering network.";
                logger.log(Level.SEVERE, message, ex);
            }
        }
    }
}
