/*
 * Form bean for relating one configuration item to others. It holds the relationship type, text
 * and ids, the item id, the lists of available and selected items, checked row values and a map of
 * attribute data, all through plain getters and setters with no checks.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

public class AddRelationshipForWSForm extends ActionForm
{
	/**
	 * The field and its accessors are spelled relationshipeType, and callers must use that
	 * spelling.
	 */
	private String relationshipeType;
	private String relationshipText;
	private String[] availableCIS;
	private String[] selectedCIS;
	private String save;
	private String ciId;
	private String relationshipId;
	private String relationshipTypeId;
	private String checkbox[];
	private HashMap allAttrDataHash;
	
	public void setRelationshipeType( String relationshipeTypeArg )
	{
		this.relationshipeType = relationshipeTypeArg;
	}
	
	public String getRelationshipeType() 
	{
		return relationshipeType;
	}
	
	public void setRelationshipText( String relationshipTextArg )
	{
		this.relationshipText = relationshipTextArg;
	}
	
	public String getRelationshipText() 
	{
		return this.relationshipText;
	}
	
	/**
	 * Array setters here store the caller's array itself, not a copy, so later changes to that
	 * array show through the getter.
	 */
	public void setAvailableCIS( String[] availableCISArg )
	{
		this.availableCIS = availableCISArg;
	}
	
	public String[] getAvailableCIS() 
	{
		return availableCIS;
	}
	
	public void setSelectedCIS( String[] selectedCISArg )
	{
		this.selectedCIS = selectedCISArg;
	}
	
	public String[] getSelectedCIS() 
	{
		return selectedCIS;
	}
	
	public void setSave( String save )
	{
		this.save = save;
	}
	
	public String getSave() 
	{
		return save;
	}
	
	/**
	 * These accessors use a lowercase c (setciId, getciId), unlike the ciId accessors of the other
	 * forms here.
	 */
	public void setciId( String ciId )
	{
		this.ciId = ciId;
	}
	
	public String  getciId() 
	{
		return ciId;
	}
	
	public void setRelationshipId( String relationshipId )
	{
		this.relationshipId = relationshipId;
	}
	
	public String  getRelationshipId() 
	{
		return relationshipId;
	}
	
	public void setRelationshipTypeId( String relationshipTypeId )
	{
		this.relationshipTypeId = relationshipTypeId;
	}
	
	public String  getRelationshipTypeId() 
	{
		return relationshipTypeId;
	}
	
	public void setCheckbox(String[] selectedListArg) {
		checkbox = selectedListArg;
	}

	public String[] getCheckbox() {
		return checkbox;
	}
	
	public void setAllAttrDataHash( HashMap allAttrDataHash )
	{
		this.allAttrDataHash = allAttrDataHash;
	}
	
	public HashMap getAllAttrDataHash() 
	{
		return allAttrDataHash;
	}
}
