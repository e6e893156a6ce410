/*
 * Serves the history page of one configuration item identified by the ciId request parameter. It
 * first enforces access, and each failure forwards to AuthError: items whose type CMDBUtil reports
 * as an asset or component need the ViewInventoryWS role, other items need EnableCMDB, and under
 * restricted access the current user must also be allowed on that item. It then sets the tab label
 * and stores the item's DataObject and its history JSON, fetched with the lastOperationTime value,
 * as request attributes. Finally it picks a forward: viewMoreCIHistory for AJAX calls, an admin
 * view carrying forwardTo/task query values from getForwardToParam, or viewHistory.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ViewCIHistoryDetailsAction {

	public ActionForward execute(
		    ActionMapping mapping, 
		    ActionForm form, 
		    HttpServletRequest request, 
		    HttpServletResponse response) throws Exception {


		   		// The inventory label is the default tab name; the checks further down may replace
		   		// it with the CMDB or Admin label, depending on the user's tab value.
		   		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		   		ServiceDeskUtil.getInstance().getUserTabMapValue();
				
				String ciIdStr = request.getParameter("ciId");
				
				// The permission checks run only when ciId is not null, not the text "null" and
				// not empty. Later steps still parse ciId with Long.valueOf, which throws
				// NumberFormatException for those values.
				if(ciIdStr != null && !"null".equals(ciIdStr) && !"".equals(ciIdStr)) {
					
					// The item's type decides the role needed. A non-numeric ciId throws
					// NumberFormatException here.
					Boolean isAsset = CMDBUtil.getInstance().isAssetOrComponent (CMDBUtil.getInstance().getCITypeId(new Long(ciIdStr)));
					if (isAsset){
						if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
						{
							request.setAttribute("technicianAllowed", "false");
							return mapping.findForward("AuthError");
						}
					} else{
							if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
						{
							request.setAttribute("technicianAllowed", "false");
							return mapping.findForward("AuthError");
						}
					}
							
					// Under restricted access the user must also be allowed on this particular
					// item; this denial forwards to AuthError without setting technicianAllowed.
					if((ServiceDeskUtil.getInstance().isRestrictedAccess())){
						boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
						if ( !isUserAllowedToViewAsset) {
							return mapping.findForward("AuthError");
						}
					}
					
				}
				
				if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
					request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
				}
				else if("Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
					request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
				}
		   		request.setAttribute("ciId",ciIdStr);
		   		String viewType = "ciHistory";
		   		// Stays 0 when lastOperationTime is absent or empty; otherwise the parameter must
		   		// parse as a long, or Long.valueOf throws.
		   		Long lastTime = 0L;
		   		String lastOperationTime = request.getParameter("lastOperationTime");
		   		String isAjaxCall = request.getParameter("isAjaxCall");
		   		if(lastOperationTime != null && !"".equals(lastOperationTime))
		   		{
		   			lastTime = Long.valueOf(lastOperationTime);
		   		}
		   		JSONObject jObject = CMDBUtil.getInstance().getCompletedCIHistory(lastTime, Long.valueOf(ciIdStr));
		   		DataObject CIDetailsDO = CMDBUtil.getInstance().getCIDetailsDo(Long.valueOf(ciIdStr));
		   		request.setAttribute("CIDetailsDO",CIDetailsDO);
		   		request.setAttribute("ciHistory",jObject);
		   		// isAjaxCall "true" also marks the history header div and the CIHistory tab for
		   		// the fragment; "yes" reaches the same forward without these attributes.
		   		if(isAjaxCall != null && ("true".equals(isAjaxCall)))
				{
					request.setAttribute("showDiv","historyHeader");
					request.setAttribute("viewTypeTab", "CIHistory");
						
					
				}
		   		if(isAjaxCall != null && ("yes".equals(isAjaxCall) || "true".equals(isAjaxCall)))
		   		{
		   			return mapping.findForward("viewMoreCIHistory");
		   		}else{
		   			
		   				// The admin view needs the SDAdmin or SDSiteAdmin role and the Admin tab
		   				// together; everyone else, including admins on other tabs, gets
		   				// viewHistory.
		   				if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
			    	   		
			    	   		request.setAttribute("showWizard", "true");
			    	   		String forward = "viewCIHistoryInAdmin";
			    	   		ActionForward af = mapping.findForward(forward);
			    	   		String path = af.getPath();
							// Example: for a User-type item a forward path P becomes
							// P?forwardTo=requester&task=requester; an empty list leaves P
							// unchanged.
							ArrayList ar = getForwardToParam(Long.valueOf(ciIdStr));
							if (!ar.isEmpty()) {
								path = path + "?forwardTo="+ar.get(0)+"&task="+ar.get(1);
							}
							// A new ActionForward is built around the extended path, so the mapped
							// forward itself is left untouched.
							af = new ActionForward(path);
			    	   		return af;
		   				}else{
		   						return mapping.findForward("viewHistory");
		   				}
		   		}
	}
	
	/**
	 * Maps the item's CI type name to forwardTo/task values by comparing it with names returned by
	 * getEditedCIType. Each match adds the same word twice, one for each query value, and the list
	 * is empty when nothing matches.
	 */
	protected ArrayList getForwardToParam (Long ciID) throws Exception {
		ArrayList ar = new ArrayList();
		String ciTypeName = CMDBUtil.getCITypeName(CMDBUtil.getInstance().getCITypeId(ciID));
		// The service type name depends on the edition: "IT Service" when MDHSettings reports IT
		// helpdesk, "Services" otherwise.
		if (MDHSettings.getInstance().isITHelpdesk()){
			if (CMDBUtil.getInstance().getEditedCIType("IT Service").equals(ciTypeName)) {
				ar.add("service");
				ar.add("service");
			} 
		} else {
			if (CMDBUtil.getInstance().getEditedCIType("Services").equals(ciTypeName)) {
				ar.add("service");
				ar.add("service");
			}
		}
		// This chain is checked apart from the service check above. If both matched, the list
		// would hold four entries, and the caller, reading only indexes 0 and 1, would use the
		// service pair.
		if (CMDBUtil.getInstance().getEditedCIType("User").equals(ciTypeName)) {
			ar.add("requester");
			ar.add("requester");
		}
		else if (CMDBUtil.getInstance().getEditedCIType("Department").equals(ciTypeName)) {
			ar.add("department");
			ar.add("department");
		}
		else if (CMDBUtil.getInstance().getEditedCIType("Support Group").equals(ciTypeName)) {
			ar.add("queues");
			ar.add("queues");
		}
		return ar;
	}
	
}
