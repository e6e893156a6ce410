/*
 * Form bean carrying a wsId string and the checked row values of a relationship list view; both
 * stay null until set.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CIRelationshipListViewForm extends ActionForm
{
	private String wsId;
	private String[] checkbox;
	
	public void setWsId( String wsId )
	{
		this.wsId = wsId;
	}
	
	public String getWsId() 
	{
		return wsId;
	}

	public void setCheckbox(String[] selectedListArg) {
		checkbox = selectedListArg;
	}

	public String[] getCheckbox() {
		return checkbox;
	}
}
