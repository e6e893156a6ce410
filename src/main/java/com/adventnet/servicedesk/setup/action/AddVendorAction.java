/*
 * Adds a vendor from the submitted form and writes the new vendor's id as JSON; the method returns
 * no forward because it writes the response body itself.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Adds the vendor of the filled vendor form, and answers the new vendor's id.
 */
public class AddVendorAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		DataObject added = VendorUtil.getInstance().addVendorInfo(form);
		response.setContentType("application/json");
		// String.valueOf turns a null VENDORID into the text "null", so the key is always present
		// and holds a string.
		response.getWriter().print(new JSONObject().put("id", String.valueOf(added.getFirstValue("VendorDefinition", "VENDORID"))));
		return null;
	}
}
