/*
 * Stores one flag, isScheduleDataChange, on an account bean. Reading it gives false when it was
 * never set.
 */
package com.calvodex.sdpod.v3api.bean;

public class O365AccountBean extends EntityBeanObject {

	public O365AccountBean() {

	}

	public void setIsScheduleDataChange(Boolean isScheduleDataChange) {
		put("isScheduleDataChange", isScheduleDataChange);
	}

	public boolean getIsScheduleDataChange() {
		return optBoolean("isScheduleDataChange");
	}



}
