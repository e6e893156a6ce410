/*
 * Receives the completion callback of a Solarwinds scan and stores its summary as an end-of-scan
 * audit. doPost sends only requests whose probe parameter equals SolarwindsConnector to
 * solarwindsScanAudit. That method loads the scan summary for the audit token through
 * SolarwindsUtil, copies its end time and counters into a map and passes the map to
 * updateSWScanEndAudit. A caller on that path gets a JSON attachment holding a status of success
 * or failed and a message; doGet only logs the call.
 */
package com.calvodex.servicedesk.servlet;

import com.calvodex.servicedesk.asset.util.SolarwindsUtil;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConnectorServlet extends HttpServlet{
    
    private static Logger logger = Logger.getLogger(ConnectorServlet.class.getName());
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        
        logger.log(Level.INFO,"ConnectorServlet doPost called ... ");
        try{
            String probeType = request.getParameter("probe");
            // Any other probe value, or none, leaves the response without a body.
            if(probeType!=null && "SolarwindsConnector".equals(probeType)){
                solarwindsScanAudit(request, response);
            }
        } catch(Exception e) {
            // Failures that escape solarwindsScanAudit, such as an error from getWriter, are only
            // printed, and the client then gets no JSON body.
            e.printStackTrace();
        }
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO,"ConnectorServlet doGet called ... ");
    }
    
    private void solarwindsScanAudit(HttpServletRequest request, HttpServletResponse response) throws Exception{
        
        PrintWriter out = null;
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // The Content-disposition header makes clients treat the reply as a download named
        // SolarwindsConnector.json.
        response.setHeader("Content-disposition", "attachment; filename=SolarwindsConnector.json");
        out = response.getWriter();
        JSONObject responseObj = new JSONObject();
        boolean status = true;
        String msg = "Success";
        SolarwindsUtil swUtil = new SolarwindsUtil();
        String comment = request.getParameter("comment");
        String audittoken = request.getParameter("audittoken");
        String scanstatus = request.getParameter("scan_status");
        // Both comment and audittoken are required, and without them nothing is looked up.
        // scan_status may be absent, because Boolean.parseBoolean turns null into false.
        if(comment!=null && audittoken!=null){
            try{
                JSONObject audits = swUtil.getScanSummary(audittoken);
                // A null or empty summary is reported as "Summary File not found" instead of
                // writing an audit.
                if(audits!=null && !audits.isEmpty()){
                    // endTime must be text in day/month/year with 24-hour time, read in the
                    // server's default time zone. A missing key or another format throws, and the
                    // catch below turns the exception message into the reply message.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Map<String, Object> endScanAudit = new HashMap<>();
                    String endTimeScan = audits.get("endTime").toString();
                    Date stopDate = dateFormat.parse(endTimeScan);
                    long stopTimeL = stopDate.getTime();
                    endScanAudit.put("endTime", new Timestamp(stopTimeL));
                    // scanStatus is true only when scan_status is "true", ignoring case; values
                    // such as "1" or "yes" give false.
                    endScanAudit.put("scanStatus", Boolean.parseBoolean(scanstatus));
                    // getLong throws when a counter key is missing or cannot be read as a number,
                    // so all nine counters must be present in the summary for the audit to be
                    // saved.
                    endScanAudit.put("totalScanned", audits.getLong("totalScanned"));
                    endScanAudit.put("addedCount", audits.getLong("newlyAdded"));                    
                    endScanAudit.put("deletedCount", audits.getLong("totalDeleted"));
                    endScanAudit.put("totalSuccess", audits.getLong("totalSuccess"));
                    endScanAudit.put("systemSuccessCount", audits.getLong("systemSuccessCount"));
                    endScanAudit.put("networkDevicesSuccessCount", audits.getLong("networkDevicesSuccessCount"));
                    endScanAudit.put("systemFailedCount", audits.getLong("systemFailedCount"));
                    endScanAudit.put("networkDevicesFailedCount", audits.getLong("networkDevicesFailedCount"));
                    endScanAudit.put("unknownOidsCount", audits.getLong("unknownOidsCount"));
                    endScanAudit.put("comment", comment);
                    endScanAudit.put("auditToken", audittoken);
                    // Both lists are optional and are stored under new keys: newlyAddedList
                    // becomes addedList and deletedList becomes removedList.
                    if(audits.has("newlyAddedList")){
                        endScanAudit.put("addedList", audits.get("newlyAddedList"));
                    }
                    if(audits.has("deletedList")){
                        endScanAudit.put("removedList", audits.opt("deletedList"));
                    }
                    swUtil.updateSWScanEndAudit(endScanAudit);
                }
                else{
                    logger.log(Level.INFO,"Summary File not found");
                    msg = "Summary File not found";
                    status=false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                status=false;
                msg = e.getMessage();
            } 
               
        } else {
            status=false;
        }
        // For example, a summary that cannot be found yields {"status":"failed","message":"Summary
        // File not found"}.
        if(!status){
            responseObj.put("status", "failed");
        } else {
            responseObj.put("status", "success");
        }
        responseObj.put("message", msg);
        out.print(responseObj);
        out.close();
    }
}
