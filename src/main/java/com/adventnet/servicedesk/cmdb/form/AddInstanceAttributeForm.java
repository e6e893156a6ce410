/*
 * Form bean for adding a named attribute value to a configuration item. It carries the label name
 * and value, the item's id and name, and the save and cancel submissions as strings, each through
 * a plain getter and setter.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AddInstanceAttributeForm extends ActionForm {

	/**
	 * Every field starts null, so a property the request never sets reads back as null.
	 */
	private String labelName = null;
	private String labelValue = null;
	private String save = null;
	private String cancel = null;
	private String ciId = null;
	private String ciName = null;
	
	public void setLabelName( String labelName )
	{
		this.labelName = labelName;
	}
	
	public String getLabelName() 
	{
		return labelName;
	}
	
	public void setLabelValue( String labelValue )
	{
		this.labelValue = labelValue;
	}
	
	public String getLabelValue() 
	{
		return labelValue;
	}
	
	public void setSave( String save )
	{
		this.save = save;
	}
	
	public String getSave() 
	{
		return save;
	}
	
	public void setCancel( String cancel )
	{
		this.cancel = cancel;
	}
	
	public String getCancel() 
	{
		return cancel;
	}
	
	public void setCiId( String ciId )
	{
		this.ciId = ciId;
	}
	
	public String getCiId() 
	{
		return ciId;
	}
	
	public void setCiName( String ciName )
	{
		this.ciName = ciName;
	}
	
	public String getCiName() 
	{
		return ciName;
	}
}
