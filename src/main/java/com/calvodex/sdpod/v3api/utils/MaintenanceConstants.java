package com.calvodex.sdpod.v3api.utils;

/**
 * The states of a preventive maintenance task (MaintenanceDetails.STATE).
 */
public class MaintenanceConstants {

	/** Its scheduler runs. */
	public static final Integer MAINTENANCE_STATE_ENABLE = 1;
	/** Its scheduler is stopped; an edit gives a scheduler to run it again. */
	public static final Integer MAINTENANCE_STATE_SUSPEND = 2;
}
