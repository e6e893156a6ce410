/*
 * Extends the asset import confirmation form with a CI type id and an operation name.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.adventnet.servicedesk.asset.form.ConfirmAssetImportForm;

public class ImportCIForm extends ConfirmAssetImportForm {
	   private String ciTypeID = null;
	   /**
	    * The property is named ciType, but it stores the type id.
	    */
	   public String getCiType(){
		   return this.ciTypeID;
	   }
	   public void setCiType(String ciTypeID){
		   this.ciTypeID = ciTypeID;
	   }
	   
	   /**
	    * The operation stays "Import" until a setter replaces it.
	    */
	   private String operation = "Import";
		
	   public void setOperation(String operation){
			this.operation = operation;
	   }
	   
   	   public String getOperation(){
   			return operation;
   	   }

}
