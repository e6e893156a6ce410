/*
 * Holds the values of a role definition as plain properties: arrays of selected permission entries
 * for each area, single-string flags, and mail notification settings. Each setter stores the given
 * value as-is, and each getter returns that same reference. Arrays are therefore shared with the
 * caller rather than copied, and a change made through either side is seen by the other. No method
 * validates input or relates one field to another. Every field starts as null except the two that
 * start as "All" and the mail flag that starts as false.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

/**
 * Extends SetUpCommonForm, so whatever that class defines travels with these properties; nothing
 * in this class overrides or calls it.
 */
public class RoleDefForm extends SetUpCommonForm
{
	private static Logger logger = Logger.getLogger(RoleDefForm.class.getName());
	
	/**
	 * Array properties start as null, so a getter returns null rather than an empty array until
	 * its setter runs; callers must check for null before reading length or elements.
	 */
	private String[] woControl = null;
	/**
	 * The add, edit and delete arrays are kept apart from woControl and from each other; setting
	 * one never changes the others.
	 */
	private String[] woFGAAddControl = null;
	private String[] woFGAEditControl = null;
	private String[] woFGADeleteControl = null;
	
	private String[] prControl = null;
	private String[] spaceControl = null;
	private String[] maintControl = null;
	private String[] chControl = null;
	private String[] relControl = null;
	private String[] assetControl = null;
	private String[] wsControl = null;
	private String[] purchaseControl = null;
	private String[] purchaseRequestControl = null;
	private String[] assetFGAAddControl = null;
	private String[] purchaseFGAControl = null;
	private String[] contractControl = null;
	private String[] solutionControl	= null;
	/**
	 * Starts as "All" instead of null, so reading it before any setter call returns "All"; passing
	 * null to the setter replaces that default with null.
	 */
	private String showAssignedRequests	= "All";
	/**
	 * Same rule as showAssignedRequests: "All" until overwritten, and stored separately from it.
	 */
	private String showAssignedSites	= "All";
	private String[] reportsControl		= null;
	private String[] announcementControl	= null;
	private String techList = null;
	/**
	 * A primitive boolean defaults to false and cannot hold null, unlike the String-valued flags
	 * in this class.
	 */
	private boolean enableMailNotify	= false;
	/**
	 * The mail fields are plain strings with no format checks, and they are stored whether or not
	 * enableMailNotify is true.
	 */
	private String mailToAddress		= null;
	private String mailccAddress		= null;
	private String mailSubject			= null;
	private String mailDescription		= null;
	/**
	 * Flag-like values are held as String rather than boolean, so the setter keeps any text,
	 * including empty or null, and interpreting it is left to the caller.
	 */
	private String viewRequestsNotInAnySite = null;
	private String viewAssetsNotInAnySite = null;
	private String woFullControl = null;
	private String purchaseFullControl = null;
	private String purchaseRequestFullControl = null;
	/**
	 * The duplicated* strings are independent of the matching control arrays and full-control
	 * strings; setting one never updates another.
	 */
	private String duplicatedCreatePurchaseOrder = null;
	private String duplicatedCreateRequests = null;
	private String duplicatedModifyRequests = null;
	private String duplicatedDeleteRequests = null;
	
	private String[] productControl = null;
	private String productTypeControl = null;
	private String enableMaps = null;
	
	/**
	 * Stores the caller's array reference itself, so later writes into that array show through
	 * getWoControl.
	 */
	public void setWoControl(String[] woControl){
		this.woControl	= woControl;
	}
	
	/**
	 * Returns the stored reference, not a copy, so writing into the result alters this form's
	 * state.
	 */
	public String[] getWoControl(){
		return(woControl);
	}
	
	public void setWoFGAAddControl(String[] woFGAAddControl){
		this.woFGAAddControl	= woFGAAddControl;
	}
	
	public String[] getWoFGAAddControl(){
		return(woFGAAddControl);
	}
	
	public void setWoFGAEditControl(String[] woFGAEditControl){
		this.woFGAEditControl	= woFGAEditControl;
	}
	
	public String[] getWoFGAEditControl(){
		return(woFGAEditControl);
	}
	
	public void setWoFGADeleteControl(String[] woFGADeleteControl){
		this.woFGADeleteControl	= woFGADeleteControl;
	}
	
	public String[] getWoFGADeleteControl(){
		return(woFGADeleteControl);
	}
	public void setAssetControl(String[] assetControl){
		this.assetControl	= assetControl;
	}
	
	public String[] getAssetControl(){
		return(assetControl);
	}
	public void setWsControl(String[] wsControl){
		this.wsControl	= wsControl;
	}
	
	public String[] getWsControl(){
		return(wsControl);
	}
	public void setPurchaseRequestControl(String[] purchaseRequestControl){
		this.purchaseRequestControl	= purchaseRequestControl;
	}
	
	public String[] getPurchaseRequestControl(){
		return(purchaseRequestControl);
	}
	
	public void setPurchaseControl(String[] purchaseControl){
		this.purchaseControl	= purchaseControl;
	}
	
	public String[] getPurchaseControl(){
		return(purchaseControl);
	}
	
	public void setAssetFGAAddControl(String[] assetFGAAddControl){
		this.assetFGAAddControl	= assetFGAAddControl;
	}
	
	public String[] getAssetFGAAddControl(){
		return(assetFGAAddControl);
	}
	
	public void setPurchaseFGAControl(String[] purchaseFGAControl){
		this.purchaseFGAControl	= purchaseFGAControl;
	}
	
	public String[] getPurchaseFGAControl(){
		return(purchaseFGAControl);
	}
	public void setContractControl(String[] contractControl){
		this.contractControl	= contractControl;
	}
	
	public String[] getContractControl(){
		return(contractControl);
	}
	
	public void setSolutionControl(String[] solutionControl){
		this.solutionControl = solutionControl;
	}

	public String[] getSolutionControl(){
		return(solutionControl);
	}

	public String[] getProductControl() {
		return productControl;
	}

	public void setProductControl(String[] productControl) {
		this.productControl = productControl;
	}	
	
	/**
	 * Overwrites the "All" default; the only way back to it is to pass "All" again.
	 */
	public void setShowAssignedRequests(String showAssignedRequests){
		this.showAssignedRequests	= showAssignedRequests;
	}

	public String getShowAssignedRequests(){
		return(showAssignedRequests);
	}
	
	public void setShowAssignedSites(String showAssignedSites){
		this.showAssignedSites	= showAssignedSites;
	}

	public String getShowAssignedSites(){
		return(showAssignedSites);
	}

	public String[] getReportsControl() {
		return reportsControl;
	}

	public void setReportsControl(String[] reportsControl) {
		this.reportsControl = reportsControl;
	}
	
	public String[] getAnnouncementControl() {
		return announcementControl;
	}

	public void setAnnouncementControl(String[] announcementControl) {
		this.announcementControl = announcementControl;
	}

	public void setPrControl(String[] prControl){
		this.prControl	= prControl;
	}

	public String[] getPrControl(){
		return(prControl);
	}

	public void setSpaceControl(String[] spaceControl){
		this.spaceControl	= spaceControl;
	}

	public String[] getSpaceControl(){
		return(spaceControl);
	}

	public void setMaintControl(String[] maintControl){
		this.maintControl	= maintControl;
	}

	public String[] getMaintControl(){
		return(maintControl);
	}

	public void setChControl(String[] chControl){
		this.chControl	= chControl;
	}

	public String[] getChControl(){
		return(chControl);
	}

	public String[] getRelControl()
	{
		return relControl;
	}

	public void setRelControl(String[] relControl)
	{
		this.relControl = relControl;
	}

	public String getTechList()
	{
		return techList;
	}

	public void setTechList(String techList)
	{
		this.techList = techList;
	}

	public boolean getEnableMailNotify()
	{
		return enableMailNotify;
	}

	public void setEnableMailNotify(boolean enableMailNotify)
	{
		this.enableMailNotify = enableMailNotify;
	}

	public String getMailToAddress()
	{
		return mailToAddress;
	}

	public void setMailToAddress(String mailToAddress)
	{
		this.mailToAddress = mailToAddress;
	}

	public String getMailccAddress()
	{
		return mailccAddress;
	}

	public void setMailccAddress(String mailccAddress)
	{
		this.mailccAddress = mailccAddress;
	}

	public String getMailSubject()
	{
		return mailSubject;
	}

	public void setMailSubject(String mailSubject)
	{
		this.mailSubject = mailSubject;
	}

	public String getMailDescription()
	{
		return mailDescription;
	}

	public void setMailDescription(String mailDescription)
	{
		this.mailDescription = mailDescription;
	}
	
	public String getViewRequestsNotInAnySite() {
		return viewRequestsNotInAnySite;
	}

	public void setViewRequestsNotInAnySite(String viewRequestsNotInAnySite) {
		this.viewRequestsNotInAnySite = viewRequestsNotInAnySite;
	}
	
	public String getViewAssetsNotInAnySite() {
		return viewAssetsNotInAnySite;
	}

	public void setViewAssetsNotInAnySite(String viewAssetsNotInAnySite) {
		this.viewAssetsNotInAnySite = viewAssetsNotInAnySite;
	}	
	
	/**
	 * A single string held alongside the woControl array; the two are stored apart, and nothing
	 * here keeps them consistent.
	 */
	public void setWoFullControl(String woFullControl){
		this.woFullControl	= woFullControl;
	}
	
	public String getWoFullControl(){
		return(woFullControl);
	}

	public void setDuplicatedCreateRequests(String duplicatedCreateRequests) {
		this.duplicatedCreateRequests = duplicatedCreateRequests;
	}

	public String getDuplicatedCreateRequests() {
		return duplicatedCreateRequests;
	}

	public void setDuplicatedModifyRequests(String duplicatedModifyRequests) {
		this.duplicatedModifyRequests = duplicatedModifyRequests;
	}

	public String getDuplicatedModifyRequests() {
		return duplicatedModifyRequests;
	}

	public void setDuplicatedDeleteRequests(String duplicatedDeleteRequests) {
		this.duplicatedDeleteRequests = duplicatedDeleteRequests;
	}

	public String getDuplicatedDeleteRequests() {
		return duplicatedDeleteRequests;
	}

	public void setPurchaseRequestFullControl(String purchaseRequestFullControl){
		this.purchaseRequestFullControl	= purchaseRequestFullControl;
	}
	
	public String getPurchaseRequestFullControl(){
		return(purchaseRequestFullControl);
	}
	
	public void setPurchaseFullControl(String purchaseFullControl){
		this.purchaseFullControl	= purchaseFullControl;
	}
	
	public String getPurchaseFullControl(){
		return(purchaseFullControl);
	}

	public void setDuplicatedCreatePurchaseOrder(String duplicatedCreatePurchaseOrder) {
		this.duplicatedCreatePurchaseOrder = duplicatedCreatePurchaseOrder;
	}

	public String getDuplicatedCreatePurchaseOrder() {
		return duplicatedCreatePurchaseOrder;
	}

	/**
	 * Declared after many methods, yet initialized during construction like the fields at the top,
	 * so these read null before any setter runs.
	 */
	private String wsFullControl = null;
	private String[] wsFGAEditControl = null;
	private String duplicatedModifyInventory = null;
	public void setWsFullControl(String wsFullControl){
		this.wsFullControl	= wsFullControl;
	}
	
	public String getWsFullControl(){
		return(wsFullControl);
	}
	
	public void setWsFGAEditControl(String[] wsFGAEditControl){
		this.wsFGAEditControl	= wsFGAEditControl;
	}
	
	public String[] getWsFGAEditControl(){
		return(wsFGAEditControl);
	}
	
	public void setDuplicatedModifyInventory(String duplicatedModifyInventory) {
		this.duplicatedModifyInventory = duplicatedModifyInventory;
	}
	
	public String getDuplicatedModifyInventory() {
		return duplicatedModifyInventory;
	}
	
	/**
	 * A String rather than a boolean, like enableMaps, so null, empty and any other text are all
	 * kept exactly as given.
	 */
	private String enableCMDB = null;
	public void setEnableCMDB(String enableCMDB){
		this.enableCMDB = enableCMDB;
	}
	
	public String getEnableCMDB(){
		return(enableCMDB);
	}
	
	/**
	 * Each FGA array is separate from the area's main control array; for example, setting
	 * reportsFGAControl leaves reportsControl unchanged.
	 */
	private String[] discoveryFGAControl = null;
	public void setDiscoveryFGAControl(String[] discoveryFGAControl){
		this.discoveryFGAControl = discoveryFGAControl;
	}
	
	public String[] getDiscoveryFGAControl(){
		return(discoveryFGAControl);
	}
	
	private String[] reportsFGAControl = null;
	public void setReportsFGAControl(String[] reportsFGAControl){
		this.reportsFGAControl = reportsFGAControl;
	}
	
	public String[] getReportsFGAControl(){
		return(reportsFGAControl);
	}
	
	/**
	 * Same storage rule as the other arrays: the reference is kept, starts null, and is returned
	 * unchanged.
	 */
	private String[] resourcemgmt = null;
	public void setResourcemgmt(String[] resourcemgmt){
		this.resourcemgmt = resourcemgmt;
	}
	
	public String[] getResourcemgmt(){
		return(resourcemgmt);
	}
	
	/**
	 * Timesheet entries are held in their own array, independent of resourcemgmt and of every
	 * other control array here.
	 */
	private String[] timesheetControl = null;
	public void setTimesheetControl(String[] timesheetControl){
		this.timesheetControl = timesheetControl;
	}
	
	public String[] getTimesheetControl(){
		return(timesheetControl);
	}
	/**
	 * A String flag with no checks; any value the setter receives is returned as-is by the getter.
	 */
	private String modifyUnapprovedUser = null;
	public void setModifyUnapprovedUser(String modifyUnapprovedUser) {
		this.modifyUnapprovedUser = modifyUnapprovedUser;
	}
	
	public String getModifyUnapprovedUser() {
		return modifyUnapprovedUser;
	}
	
	/**
	 * Unlike productControl, which is an array, this is a single string, and the two are set
	 * independently.
	 */
	public void setProductTypeControl(String productTypeControl) {
		this.productTypeControl = productTypeControl;
	}

	public String getProductTypeControl() {
		return productTypeControl;
	}

	/**
	 * Stores whatever string is passed, including null, with no conversion to boolean.
	 */
	public void setEnableMaps(String enableMaps) 
	{
			this.enableMaps = enableMaps;
	}
	
	public String getEnableMaps(){
		return(enableMaps);
	}
}
