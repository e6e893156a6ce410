/*
 * Handles a POST with action=syncServerInfo, which pushes this server's configuration to Endpoint
 * Central with the plug-in flag set. syncPluginServerInfoToDC lets
 * DCBundlingUtil.updateDCServerInfo read the request and write the response. Only when that call
 * reports success does it mark the product running, clear the admin-sync flag, check build
 * compatibility, register the shutdown hook, set the plug-in option and send the server config URL
 * to DC. Success or a connection failure is recorded through AssetUtil.addErrorLog under
 * Inventory.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAERequestHandler extends HttpServlet{
    private static Logger logger = Logger.getLogger(SDPAERequestHandler.class.getName());
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String action = req.getParameter("action");
        // Any other action value leaves the response untouched.
        if("syncServerInfo".equals(action)){
            syncPluginServerInfoToDC(req,res);
        }
    }
    
    private void syncPluginServerInfoToDC(HttpServletRequest req,HttpServletResponse res){
        try{
            logger.log(Level.INFO,"enter syncPluginServerInfoToDC");
            // Both the request and the response are handed over, so updateDCServerInfo decides
            // what the client receives; the steps below only update local state and notify DC.
            boolean isSuccess = DCBundlingUtil.getInstance().updateDCServerInfo(req,res);
            if(isSuccess){
                DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");
                DCAPIChannel.isAdminSynched= false;
                DCCommonUtil.getInstance().checkDCBuildCompatability();
                SecurityUtil.logRemoteCommand("Scan : DCIntegrationServlet - Adding ShutdownHook", "");
                DCBundlingUtil.getInstance().registerShutDown();
                DCBundlingUtil.getInstance().addOrUpdateDCPluginOption("true");
                StringBuffer url = DCBundlingUtil.getInstance().getServerConfigURL();
                // The plug-in flag is appended as an extra parameter to the URL from
                // getServerConfigURL before it is sent to DC.
                url.append("&isPlugInMode=true");
                logger.log(Level.WARNING,"syncPluginServerInfoToDC()  url : "+url.toString());
                DCBundlingUtil.getInstance().updateSDPServerConfigToDC(url);
                AssetUtil.getInstance().addErrorLog("successfully executed syncserverinfo:","Inventory", "");
                logger.log(Level.INFO,"syn server info successful");
            } else {
                AssetUtil.getInstance().addErrorLog("Error in executing syncserverinfo: Connection failed","Inventory", "");
                logger.log(Level.INFO,"Conenction to DC using failed in syn server info");
            }
            
        } catch(Exception e){
            // An exception at any step skips the remaining steps and is only printed, but the exit
            // log below still runs.
            e.printStackTrace();
        }
        logger.log(Level.INFO, "exit syncPluginServerInfoToDC");
    }
}
