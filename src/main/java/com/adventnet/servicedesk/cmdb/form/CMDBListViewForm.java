/*
 * Form bean for a CMDB list view's delete action. It holds the delete submission, the checked
 * rows, the current CI type id, and two further lists, delUserList and delDepList.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CMDBListViewForm extends ActionForm
{
	private String delete;
	private String checkbox[];
	private String ciTypeId;
	private String delUserList[];
	private String delDepList[];
	
	public void setDelete( String deleteArg )
	{
		this.delete = deleteArg;
	}
	
	public String getDelete() 
	{
		return delete;
	}

	/**
	 * Array setters keep the caller's array rather than a copy, and each array is null until the
	 * request supplies it.
	 */
	public void setCheckbox(String[] selectedListArg) {
		checkbox = selectedListArg;
	}

	public String[] getCheckbox() {
		return checkbox;       
	}

	public void setCiTypeId(String ciTypeId) {
		this.ciTypeId = ciTypeId;
	}

	public String getCiTypeId() {
		return ciTypeId;
	}

	public void setDelUserList(String[] delUserList) {
		this.delUserList = delUserList;
	}

	public String[] getDelUserList() {
		return delUserList;
	}

	public String[] getDelDepList() {
		return delDepList;
	}

	public void setDelDepList(String[] delDepList) {
		this.delDepList = delDepList;
	}
}
