/*
 * Form bean that carries an asset type and a view name through plain getters and setters, with no
 * defaults or validation of its own.
 */
package com.calvodex.servicedesk.asset.loan.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssetLoanForm extends ActionForm {
	
	private static final long serialVersionUID = 1L;
	
	private String assetType;
	private String viewName;
	
	public void setAssetType(String assetType)
	{
		this.assetType = assetType;
	}
	
	public String getAssetType()
	{
		return this.assetType;
	}
	
	public void setViewName(String viewName)
	{
		this.viewName = viewName;
	}
	
	public String getViewName()
	{
		return this.viewName;
	}
}
