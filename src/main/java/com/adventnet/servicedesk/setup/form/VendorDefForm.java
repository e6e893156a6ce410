/*
 * Holds the fields of a vendor record: organization identity, postal address, contact details,
 * currency, and the values of the add and update submit buttons. Each property is a String that
 * its setter stores and its getter returns unchanged, with no trimming or validation. It extends
 * AddCIForm, so the base class's properties travel with these.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

public class VendorDefForm extends AddCIForm
{
	private String organizationName		= null;
	private String organizationDesc		= null;
	private String doorNumber			= null;
	private String street				= null;
	private String landmark				= null;
	private String city					= null;
	private String postalCode			= null;
	private String state				= null;
	private String country				= null;
	private String organizationEmail	= null;
	private String organizationPhone	= null;
	private String organizationFax		= null;
	private String organizationUrl		= null;
	private String organizationID		= null;
	/**
	 * Has no initializer but, as an instance field, still starts as null, like the fields above
	 * that set null explicitly.
	 */
	private String region;
	private String toShow 				= null;
	private String addNew 				= null;
	private String element				= null;
	private String jobTitle				= null;
	private String contactPerson		= null;
	private String vendorCurrency		= null;
	/**
	 * The item and button fields have no initializer and start as null until their setters run.
	 */
	private String itemID;
	private String updateButton;
	private String updateAndAddNew;
	private String addButton;
	private String addAndAddNew;
	private String divToShow;
	
	
	/**
	 * Stores the region string as given; no other method in this class reads or changes it.
	 */
	public void setRegion(String region)
	{
		this.region = region;
	}
	
	public void setOrganizationName(String organizationName)
	{
		this.organizationName = organizationName;
	}

	public String getOrganizationName()
	{
		return organizationName;
	}
	
	public void setOrganizationDesc(String organizationDesc)
	{
		this.organizationDesc = organizationDesc;
	}
	
	public String getOrganizationDesc()
	{
		return organizationDesc;
	}
	
	public void setDoorNumber(String doorNumber)
	{
		this.doorNumber = doorNumber;
	}
	
	public String getDoorNumber()
	{
		return doorNumber;
	}
	
	public void setStreet(String street)
	{
		this.street = street;
	}
	
	public String getStreet()
	{
		return street;
	}
	
	public void setLandmark(String landmark)
	{
		this.landmark = landmark;
	}
	
	public String getLandmark()
	{
		return landmark;
	}
	
	public void setCity(String city)
	{
		this.city = city;
	}
	
	public String getCity()
	{
		return city;
	}
	
	/**
	 * The postal code is kept as text, so leading zeros and letters survive unchanged.
	 */
	public void setPostalCode(String postalCode)
	{	
		this.postalCode = postalCode;
	}
	
	public String getPostalCode()
	{
		return postalCode;
	}
	
	public void setState(String state)
	{
		this.state = state;
	}
	
	public String getState()
	{
		return state;
	}
	
	public void setCountry(String country)
	{
		this.country = country;
	}
	
	public String getCountry()
	{
		return country;
	}
	
	public void setOrganizationEmail(String organizationEmail)
	{
		this.organizationEmail = organizationEmail;
	}
	
	public String getOrganizationEmail()
	{
		return organizationEmail;
	}
	
	public void setOrganizationPhone(String organizationPhone)
	{
		this.organizationPhone = organizationPhone;
	}
	
	public String getOrganizationPhone()
	{
		return organizationPhone;
	}
	
	public void setOrganizationFax(String organizationFax)
	{
		this.organizationFax = organizationFax;
	}
	
	public String getOrganizationFax()
	{
		return organizationFax;
	}
	
	public void setOrganizationUrl(String organizationUrl)
	{
		this.organizationUrl = organizationUrl;
	}
	
	public String getOrganizationUrl()
	{
		return organizationUrl;
	}
	
	/**
	 * organizationID is a String here, so any numeric parsing, and any failure from it, happens
	 * outside this class.
	 */
	public void setOrganizationID(String organizationID)
	{
		this.organizationID = organizationID;
	}
	
	public String getOrganizationID()
	{
		return organizationID;
	}
	
	public void setJobTitle(String jobTitle)
	{
		this.jobTitle = jobTitle;
	}
	
	public String getJobTitle()
	{
		return jobTitle;
	}
	
	/**
	 * toShow, addNew and element are free-form strings; any value, including null, is stored
	 * without checks.
	 */
	public void setToShow(String toShow)
	{
		this.toShow = toShow;
	}
	
	public String getToShow()
	{
		return toShow;
	} 
	
	public void setAddNew(String addNew)
	{
		this.addNew = addNew;
	}
	
	public String getAddNew()
	{
		return addNew;
	} 
	
	public void setElement(String element)
	{
		this.element = element;
	}
	
	public String getElement()
	{
		return element;
	} 
	
	/**
	 * The contact person is stored apart from jobTitle; setting one leaves the other as it was.
	 */
	public void setContactPerson(String contactPerson)
	{
		this.contactPerson = contactPerson;
	}
	
	public String getContactPerson()
	{
		return contactPerson;
	}
	
	/**
	 * The currency is a plain String; no code list or format is enforced here.
	 */
	public void setVendorCurrency(String vendorCurrency){
		this.vendorCurrency=vendorCurrency;
	}
	
	public String getVendorCurrency(){
		return vendorCurrency;
	}
	
	/**
	 * @param itemID The itemID to set.
	 */
	public void setItemID(String itemID) {
		// itemID is independent of organizationID, and setting one does not affect the other.
		this.itemID = itemID;
	}
	/**
	 * @return Returns the itemID.
	 */
	public String getItemID() {
		return itemID;
	}
	
	/**
	 * @param addButton The addButton to set.
	 */
	public void setAddButton(String addButton) {
		// Setting one button field leaves the other three untouched, so a reused form instance
		// keeps earlier button values until they are overwritten.
		this.addButton = addButton;
	}	
	/**
	 * @param addAndAddNew The addAndAddNew to set.
	 */
	public void setAddAndAddNew(String addAndAddNew) {
		this.addAndAddNew = addAndAddNew;
	}	
	
	/**
	 * @param updateButton The updateButton to set.
	 */
	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}	
	
	/**
	 * @param updateAndAddNew The updateAndAddNew to set.
	 */
	public void setUpdateAndAddNew(String updateAndAddNew) {
		this.updateAndAddNew = updateAndAddNew;
	}	
	
	/**
	 * @return Returns the addButton.
	 */
	public String getAddButton() {
		// Returns whatever was last stored, or null if setAddButton was never called.
		return addButton;
	}
	
	/**
	 * @return Returns the addAndAddNew.
	 */
	public String getAddAndAddNew() {
		return addAndAddNew;
	}
	
	/**
	 * @return Returns the updateButton.
	 */
	public String getUpdateButton() {
		return updateButton;
	}
	
	/**
	 * @return Returns the updateAndAddNew.
	 */
	public String getUpdateAndAddNew() {
		return updateAndAddNew;
	}
	
	/**
	 * divToShow has its own field, separate from toShow, and the two are never synchronized.
	 */
	public void setDivToShow(String divToShow) {
		this.divToShow = divToShow;
	}
	
	public String getDivToShow() {
		return divToShow;
	}
}
