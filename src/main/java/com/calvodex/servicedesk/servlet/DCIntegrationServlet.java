/*
 * Handles callbacks from the Endpoint Central (DC) server, chosen by the operation parameter.
 * validateticket returns the credentials for a ticket as a properties listing, and
 * post_service_status records whether the DC server started or failed. addConfig stores the DC
 * server's protocol, host and port as the URL of the "UEM Products" integration action. The
 * running state, shutdown hook and DC status live in the DCBundlingUtil singleton, and
 * DCAPIChannel.isAdminSynched is cleared after a new configuration is saved.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCIntegrationServlet extends HttpServlet {


    private static Logger logger = Logger.getLogger(DCIntegrationServlet.class.getName());


    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String operation = request.getParameter("operation");
        logger.log(Level.INFO,"operation :: "+operation);
        // A missing operation returns at once without a body. Unknown values fall through every
        // branch below and also get no body.
        if (operation == null) {
            return;
        }
        if (operation.equals("validateticket")) {
            try{
                handleValidateTicket(request, response);
            }catch(Exception e){
                // Any failure while validating a ticket is only logged, so the client gets
                // whatever had been written before the failure.
                logger.log(Level.SEVERE,"Failed to authenticate Desktop Central for remote");
                e.printStackTrace();
            }
        } else if(operation.equals("post_service_status")){
            String statusCode = request.getParameter("status_code");
            String message = request.getParameter("message");

            try (PrintWriter out = response.getWriter();){
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition","attachment; filename=post_service_status.json");
                // Only two exact pairs are accepted. 200 with "started" marks Endpoint Central
                // running and registers the shutdown hook before replying 2000. 100 with "failed"
                // moves the DC status back to DC_STATUS_DOWNLOADED. Any other pair, including null
                // parameters, gets 4001 with remarks.
                if("200".equals(statusCode) && "started".equals(message)){
                    logger.log(Level.INFO,"DC server is running!!");
                    DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");
                    // Registering the shutdown hook is recorded as a remote command first.
                    SecurityUtil.logRemoteCommand("Scan : DCIntegrationServlet - Adding ShutdownHook", "");
                    DCBundlingUtil.getInstance().registerShutDown();
                    out.print(createResponseObject("2000", "success",null).toString());
                } else if("100".equals(statusCode) && "failed".equals(message)){
                    DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
                    out.print(createResponseObject("2000", "success",null).toString());
                }
                else{
                    out.print(createResponseObject("4001", "failure","Unexpected input recieved").toString());
                }
            } catch (Exception e){
                // Errors here are logged at INFO level, and try-with-resources still closes the
                // writer.
                logger.log(Level.INFO,"Exception while setting dc running status ::"+e.getMessage());
            }
        } else if (operation.equals("addConfig")) {
            try {
                String serverName = request.getParameter("serverName");
                String serverPort = request.getParameter("serverPort");
                String serverProtocol = request.getParameter("serverProtocol");
                // All three parameters are required; otherwise the reply is a Failure result with
                // an Error element.
                if (serverName != null && serverPort != null && serverProtocol != null) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=addConfig.xml");
                    PrintWriter out = response.getWriter();
                    
                    // The Success result is written and the writer closed before the API key is
                    // checked or anything is saved, so the reply does not reflect whether the save
                    // below succeeds.
                    out.print("<Result>Success</Result>");
                    out.close();
                    String appApiKey = DCCommonUtil.getInstance().getDCApiKey();
                    // The save runs only when a DC API key is stored and requestValidateAPIKey
                    // returns the string "true"; the other two outcomes are only logged.
                    if(appApiKey!=null && "true".equals(DCBundlingUtil.getInstance().requestValidateAPIKey())){
                        JSONObject actionDetails = IntegrationUtil.getInstance().getActionFromIntegrationServicesDetails("UEM Products", "Basic");
                        JSONObject action = actionDetails.getJSONObject("action");

                        JSONObject request_configs = action.getJSONObject("request_configs");

                        // Only request_params and auth_details are carried into the new action;
                        // any other entries of request_configs are left out.
                        JSONObject new_request_configs = new JSONObject();
                        new_request_configs.put("request_params", request_configs.getJSONObject("request_params"));
                        new_request_configs.put("auth_details", request_configs.getJSONObject("auth_details"));

                        JSONObject newAction = new JSONObject();
                        StringBuilder base = null;
                        // The parsed value is not used. The call only throws NumberFormatException
                        // for a port that is not a number, which the outer catch prints, and the
                        // integration is then not saved.
                        Long.parseLong(serverPort);
                        base = new StringBuilder();

                        if ("https".equalsIgnoreCase(serverProtocol)) {
                            base.append("https");
                        } else {
                            base.append("http");
                        }
                        base.append("://");
                        base.append(SecurityUtil.getInstance().removeURLCharacters(serverName));
                        base.append(":");
                        base.append(serverPort);

                        (action.getJSONObject("request_configs").getJSONObject("request_params")).put("url", base);

                        // The url written into request_params above reaches newAction because
                        // new_request_configs holds that same request_params object rather than a
                        // copy.
                        newAction.put("request_configs", new_request_configs);

                        newAction.put("id", action.getLong("id"));

                        JSONObject inputData = new JSONObject();
                        inputData.put("actions", new JSONArray().put(newAction));
                        inputData.put("name", "UEM Products");
                        // The id is added only when a service already exists; saveServiceDetails
                        // receives that id, or null when none is found.
                        Long serviceID = IntegrationUtil.getInstance().getServiceID("UEM Products");
                        if(serviceID!=null){
                            inputData.put("id", serviceID);
                        }

                        IntegrationUtil.getInstance().saveServiceDetails(inputData, serviceID);
                        DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");
                        DCAPIChannel.isAdminSynched=false;
                        DCCommonUtil.getInstance().checkDCBuildCompatability();
                    } else if(appApiKey==null){
                        logger.log(Level.INFO,"appApiKey is null");
                    } else{
                        logger.log(Level.INFO,"Not updating dc server details as connectivity failed");
                    }
                } else {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=addConfig.xml");
                    PrintWriter out = response.getWriter();
                    out.print("<Result>Failure</Result>");
                    out.print("<Error>Required parameters not passed</Error>");
                    out.close();

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
     private void handleValidateTicket(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String ticket = req.getParameter("ticket");
        // If validateTicket throws or returns null, the error is caught in doPost and nothing
        // further is written.
        Properties credential = SDPAuthenticationUtil.getInstance().validateTicket(ticket);
        ServletOutputStream out = res.getOutputStream();
        // Properties.store writes the comment line, a timestamp line and then each key=value pair.
        credential.store(out, "Ticket validation result");
    }
    
    /**
     * to create connectivity status API response object to send to DC
     */
    private JSONObject createResponseObject(String responseCode, String message,String remarks){
        JSONObject response = new JSONObject();
        response.put("status_code", responseCode);
        response.put("message", message);
        // remarks is added only when it is given, so success replies carry just status_code and
        // message.
        if(remarks!=null){
            response.put("remarks",remarks);
        }
        return response;
    }
}
