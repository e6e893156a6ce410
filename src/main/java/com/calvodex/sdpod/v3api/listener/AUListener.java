/*
 * Enables org-admin mode on the current thread before each database event, and disables it again
 * after the event.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Logger;

public class AUListener implements EntityListener 
{
	private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
	
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		MDHThreadLocal.enableOrgAdminOperation();
	}
	
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		MDHThreadLocal.disableOrgAdminOperation();
	}
}
