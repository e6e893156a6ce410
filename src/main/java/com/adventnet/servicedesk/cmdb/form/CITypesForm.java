/*
 * Form bean for defining a CI type. It carries the type name, its parent type, a description, a
 * mapTo value and the save submission, all as strings set and read through plain accessors.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class CITypesForm extends ActionForm
{
	/**
	 * All fields default to null, and no setter validates or trims its input.
	 */
	private String ciType;
	private String parentCIType;
	private String description;
	private String mapTo;
	private String save;
	
	public void setCiType( String ciType )
	{
		this.ciType = ciType;
	}
	
	public String getCiType() 
	{
		return ciType;
	}
	
	public void setParentCIType( String parentCIType )
	{
		this.parentCIType = parentCIType;
	}
	
	public String getParentCIType() 
	{
		return parentCIType;
	}
	
	public void setDescription( String description )
	{
		this.description = description;
	}
	
	public String getDescription() 
	{
		return description;
	}
	
	public void setMapTo( String mapTo )
	{
		this.mapTo = mapTo;
	}
	
	public String getMapTo() 
	{
		return mapTo;
	}
	
	public void setSave( String saveArg )
	{
		this.save = saveArg;
	}
	
	public String getSave() 
	{
		return save;
	}

}
