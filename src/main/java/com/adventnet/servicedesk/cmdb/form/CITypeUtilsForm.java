/*
 * Form bean holding a CI type id and a submit value as strings.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CITypeUtilsForm extends ActionForm {
	private String ciTypeLogoSubmit;
	private String ciTypeId;
	
	/**
	 * The submit value is exposed as the saveCITypeLogo property, although its field is named
	 * ciTypeLogoSubmit.
	 */
	public void setSaveCITypeLogo(String ciTypeLogoSubmit) {
		this.ciTypeLogoSubmit = ciTypeLogoSubmit;
	}
	
	public String getSaveCITypeLogo() {
		return ciTypeLogoSubmit;
	}

	public void setCiTypeId(String ciTypeId) {
		this.ciTypeId = ciTypeId;
	}

	public String getCiTypeId() {
		return ciTypeId;
	}
}
