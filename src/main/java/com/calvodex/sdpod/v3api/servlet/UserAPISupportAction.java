/*
 * Servlet actions that write user, data-centre and licence details as JSON attachments, plus one
 * that marks deleted users for PII anonymization. A handler that checks access does so through
 * ServiceDeskUtil roles or MDHSettings. On refusal it sets technicianAllowed to "false" and
 * forwards to "AuthError". Otherwise it builds JSON from UserAPIUtil or PIIUtil, prints it to the
 * response writer, closes the writer and returns null, since the response is already complete.
 */
package com.calvodex.sdpod.v3api.servlet;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPISupportAction {
	
	 private static Logger logger = Logger.getLogger(UserAPISupportAction.class.getName());
	
	/**
	 * Either ViewTechnician or ViewRequester grants access. The single info object is wrapped in a
	 * one-element array under "user_get".
	 */
	public ActionForward getUserDCInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")){
			JSONObject jObj = UserAPIUtil.getInstance().getBasicInfoForClientDev(null);	
			JSONArray jArray = new JSONArray();
			
			jArray.put(jObj);
			JSONObject toReturn = new JSONObject();
			toReturn.put("user_get",jArray);
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=" + "UserDCInfo.json");
			PrintWriter out = response.getWriter();
			out.print(toReturn);
			out.close();
			return null;
		}
		// The attribute is set before the forward so the AuthError view can read it.
		request.setAttribute("technicianAllowed","false");
		return mapping.findForward("AuthError");
	}
	
	/**
	 * Built the same way as getUserDCInfo, but the data comes from getDCInfo and the file is named
	 * DCInfo.json, still under the "user_get" key.
	 */
	public ActionForward getDCInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")){
			JSONObject jObj = UserAPIUtil.getInstance().getDCInfo(null);		
			JSONArray jArray = new JSONArray();			
			jArray.put(jObj);
			JSONObject toReturn = new JSONObject();
			toReturn.put("user_get",jArray);
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=" + "DCInfo.json");
			PrintWriter out = response.getWriter();
			out.print(toReturn);
			out.close();
			return null;
		}
		request.setAttribute("technicianAllowed","false");
		return mapping.findForward("AuthError");
	}
	
	/**
	 * Only the ViewRequester role is accepted here.
	 */
	public ActionForward getPortalTechnicianHelpdeskDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")){
			String id = request.getParameter("userIDs");
			// The userIDs parameter is a comma-separated list; "12,40" becomes [12, 40]. A missing
			// parameter or a non-numeric entry makes the method throw before any output is
			// written.
			String[] ids = id.split(",");
			int index = 0;
			ArrayList<Long> userIDs = new ArrayList<Long>();
			while(index< ids.length) {
				userIDs.add(Long.valueOf(ids[index]));
				index++;
			}
			JSONArray jArray = UserAPIUtil.getInstance().getPortalTechnicianHelpdeskDetails(userIDs);
			JSONObject toReturn = new JSONObject();
			toReturn.put("user_details",jArray);
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=" + "PortalTechnicianHelpdeskDetails.json");
			PrintWriter out = response.getWriter();
			out.print(toReturn);
			out.close();
			return null;
		}else {
			request.setAttribute("technicianAllowed","false");
			return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward isLicenseCountAvailable(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
		// The reply has the form {"is_license_avail": true} or false.
		Boolean toReturn = UserAPIUtil.getInstance().isLicenseCountAvailable();		
		JSONObject jObj = new JSONObject();
		jObj.put("is_license_avail",toReturn);		
		response.setContentType("application/json");
		response.setHeader("Content-disposition","attachment; filename=" + "LicenseCount.json");
		PrintWriter out = response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}
	
	public ActionForward handlePIIForDeletedUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Non-POST requests are refused before any role check.
		if (!"POST".equals(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		// Who may call depends on MDH setup: with it, only an organization admin; without it, only
		// the SDAdmin role.
		if (MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()) {
			request.setAttribute("technicianAllowed","false");
			return mapping.findForward("AuthError");
		} else if (!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			request.setAttribute("technicianAllowed","false");
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO, "Inside handlePIIForDeletedUsers method"); // No I18N
		
		// Invokes PII compliance logic.
		logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII."); // No I18N
		// user_ids may repeat. anonymous_user_map must be JSON object text, or the JSONObject
		// constructor throws.
		String [] userIds = request.getParameterValues("user_ids"); // No I18N
		JSONObject anonymousUserMap = new JSONObject(request.getParameter("anonymous_user_map")); // No I18N
		// Defaults to "SYSTEM" and is replaced by the login name only when a user id is present.
		String userName = "SYSTEM"; // No I18N
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		if (loggedInUserID != null) {
			userName = ServiceDeskUtil.getInstance().getLoginName();
		}
		// Read before the try so the finally block can put back exactly this value, even if
		// marking throws.
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			// Under an SCP license, user validation is skipped while marking users; the previous flag is restored afterwards.
			if(ServiceDeskUtil.isSCPLicense()) {
				MDHThreadLocal.setUserSkipValidation(true);
			}
			// "GDPR" is passed as the compliance type for the marking.
			PIIUtil.getInstance().markDeletedUsersForAnonymization("GDPR", userIds, anonymousUserMap);
		}
		finally {
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
		JSONObject jObj = new JSONObject();
		// The message joins two localized strings from the request's resource bundle.
		jObj.put("message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success")+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.inactiveusers.anonymization.success"));		
		response.setContentType("application/json");// No I18N
		response.setHeader("Content-disposition","attachment; filename=" + "PIIForDeletedUsers.json"); // No I18N
		PrintWriter out = response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}
	
	public ActionForward getUserListExistOnlyinOnePortal(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
		// The ids are passed on as raw strings. The result goes under "user_id", and no content
		// type or attachment header is set here.
		String id = request.getParameter("ids");
		String[] ids = id.split(",");
		JSONArray jArray = UserAPIUtil.getInstance().getListOfUserExistInMoreThanOnePortal(ids);
		JSONObject jObj = new JSONObject();
		jObj.put("user_id",jArray);
		PrintWriter out = response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}
}
