package com.calvodex.mdh;

/**
 * The user and the help desk of the request that the thread serves.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> USER = new ThreadLocal<>();
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

	public static Long getUserId() {
		return USER.get();
	}

	public static void setUserId(Long userId) {
		USER.set(userId);
	}

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	public static void remove() {
		USER.remove();
		HELPDESK.remove();
	}
}
