/*
 * Carries contract import input as plain string properties, each with a getter and setter that
 * store or return the value unchanged. No setter parses, trims or checks its input, so dates,
 * price and IDs stay text until other code reads them. Every field starts null except totalPrice.
 */
package com.calvodex.servicedesk.contract.form;

import com.adventnet.servicedesk.UDFForm;

  /*Form Bean for Import Contract*/
 
public final class ImportContractForm extends UDFForm{
	
    
    private String contractName = null;

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }
    
    
    private String operation = null;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
    
    /**
     * fromDate and toDate hold whatever text is set; no format is checked and the two are never
     * compared, so a toDate earlier than fromDate is stored as given.
     */
    private String fromDate = null;

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }
    
    private String toDate = null;

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }
    
    
    /**
     * assetID and assetName are stored independently; setting one neither looks up nor changes the
     * other.
     */
    private String assetID = null;

    public String getAssetID() {
        return assetID;
    }

    public void setAssetID(String assetID) {
        this.assetID = assetID;
    }

    
    private String comments = null;

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
    
   
    /**
     * Unlike the other fields, totalPrice starts as the string "00" rather than null, so
     * getTotalPrice returns "00" when no price was ever set.
     */
    private String totalPrice = "00";

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }
   
    private String supportDetails = null;

    public String getSupportDetails() {
        return supportDetails;
    }

    public void setSupportDetails(String supportDetails) {
        this.supportDetails = supportDetails;
    }
    
   
    private String vendorID = null;

    public String getVendorID() {
        return vendorID;
    }

    public void setVendorID(String vendorID) {
        this.vendorID = vendorID;
    }
   
    private String assetName = null;

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }
    
    private String serviceTag = null;

    public String getServiceTag() {
        return serviceTag;
    }

    public void setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
    }
    
    
    private String ipAddress = null;

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Whatever its parameter name, the argument is stored into ipAddress; vendorID keeps its own
     * value.
     */
    public void setIpAddress(String vendorID) {
        this.ipAddress = vendorID;
    }
}
