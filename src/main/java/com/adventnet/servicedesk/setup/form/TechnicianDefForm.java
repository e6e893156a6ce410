/*
 * Extends the requester form with a technician's login flag, admin flag, domain, role lists and
 * telephony settings. Each value is kept in its own field by a plain setter and returned by the
 * matching getter. Role arrays are held by reference, not copied.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

public class TechnicianDefForm extends RequesterDefForm
{
	private String provideLogin = null;
    private String isAdmin = null;
	private String tomove = null;
	/**
	 * Nothing in this class keeps availableRoles and assignedRoles disjoint, so callers that move
	 * a role between them must set both arrays.
	 */
	private String[] availableRoles = null;
	private String[] assignedRoles = null;
	private static Logger logger = Logger.getLogger(TechnicianDefForm.class.getName());
	private String userDomain = null;
	private String dcRole = null;
	private String isEnableDCLogin = null;
	
	public void setDcRole(String dcRole) {
		this.dcRole = dcRole;
	}

	public String getDcRole() {
		return dcRole;
	}

	public void setIsEnableDCLogin(String isEnableDCLogin) {
		this.isEnableDCLogin = isEnableDCLogin;
	}

	public String getIsEnableDCLogin() {
		return isEnableDCLogin;
	}

	public void setUserDomain(String userDomain)
	{
		this.userDomain = userDomain;
	}

	public String getUserDomain()
	{
		return userDomain;
	}

	public void setProvideLogin(String provideLogin)
	{
		this.provideLogin = provideLogin;
	}

	public String getProvideLogin()
	{
		return provideLogin;
	}

	public void setIsAdmin(String isAdmin)
	{
		this.isAdmin = isAdmin;
	}

	public String getIsAdmin()
	{
		return isAdmin;
	}
	
	 public String[] getAvailableRoles() {
		return availableRoles;
	}

	public void setAvailableRoles(String[] availableRoles) {
		this.availableRoles = availableRoles;
	}

	public String[] getAssignedRoles() {
		return assignedRoles;
	}

	public void setAssignedRoles(String[] assignedRoles) {
		this.assignedRoles = assignedRoles;
	}
	
	/**
	 * The accessor pair uses the name ToMove while the field is spelled tomove; both accessors
	 * read and write the same field.
	 */
	public void setToMove(String tomove)
	{
		this.tomove = tomove;
	}

	public String getToMove()
	{
		return tomove;
	}
	/**
	 * Accepts a Boolean object, so null can be stored; unboxing a null result from the getter
	 * would throw NullPointerException.
	 */
	public void setEnableTelephony(Boolean enableTelephony)
	{
		this.enableTelephony = enableTelephony;
	}
	
	public Boolean getEnableTelephony()
	{
		return enableTelephony;
	}
	
	public void setExtension(String extension)
	{
		this.extension = extension;
	}
	
	public String getExtension()
	{
		return extension;
	}
	
	public void setSipUser(String sipUser)
	{
		this.sipUser = sipUser;
	}
	
	public String getSipUser()
	{
		return sipUser;
	}
	
	
	/**
	 * Declared below the methods but still initialized at construction, so enableTelephony reads
	 * FALSE before any setter call.
	 */
	private String extension = null;
	private String sipUser = null;
	private Boolean enableTelephony = Boolean.FALSE;

}
