/*
 * Form bean for changing an item's CI type, carrying the chosen changeType, the ciTypeId, and ciID
 * and swID strings.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ChangeTypeForm extends ActionForm 
{
  private String changeType;
  private String ciTypeId;
  
  public void setChangeType(String changeType){
	  this.changeType = changeType;
  }
  
  public String getChangeType(){
	  return this.changeType;
  }
  
  public void setCiTypeId(String ciTypeId){
	  this.ciTypeId = ciTypeId;
  }
  
  public String getCiTypeId(){
	  return this.ciTypeId;
  }
  /**
   * ciID and swID are declared here between accessors rather than with the other fields; both
   * start null.
   */
  private String ciID = null;
  
  public void setCiID(String ciID)
  {
	  this.ciID = ciID;
  }
  public String getCiID()
  {
	  return this.ciID;
  }
  
  private String swID = null;
  
  public void setSwID(String swID)
  {
	  this.swID = swID;
  }
  
  public String getSwID()
  {
	  return this.swID;
  }
}
