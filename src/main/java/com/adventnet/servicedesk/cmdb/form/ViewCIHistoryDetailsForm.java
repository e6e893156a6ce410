/*
 * Form bean with no properties of its own; its constructor only calls ActionForm's.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ViewCIHistoryDetailsForm extends ActionForm
{

	public ViewCIHistoryDetailsForm()
	{
		super();
	}
}
