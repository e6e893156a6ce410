package com.calvodex.servicedesk.utils;

/**
 * Features that the MSP and SCP editions may leave out: on unless the system property turns one off.
 */
public class FeatureConfigurator {

	/** Whether Office 365 tenants may be used (system property office365.enabled, default true). */
	public static final boolean IS_OFFICE_365_ENABLED = Boolean.parseBoolean(System.getProperty("office365.enabled", "true"));
}
