package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.setup.util.ADImporter;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Imports the directory users of the login names (loginNames, comma-separated) of a domain
 * (domainName; domainId optional), as a sign-in does where fromLogin is true; answers the login
 * name the import gives and its progress.
 */
public class ADImportAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String loginName = new ADImporter().importSelectedUsers(request.getParameter("domainName"), request.getParameter("domainId"),
				request.getParameter("loginNames"), request.getSession(), "true".equals(request.getParameter("fromLogin")));
		response.setContentType("application/json");
		response.getWriter().print(new JSONObject().put("login_name", loginName).put("progress", request.getSession().getAttribute("ADI_PROGRESS")));
		return null;
	}
}
