package com.calvodex.mdh;

/**
 * The user and the help desk of the request that the thread serves.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> USER = new ThreadLocal<>();
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	private static final ThreadLocal<java.util.Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(java.util.HashMap::new);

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

	/** Whether the thread's work skips the checks of its user (the user is cleared for it). */
	public static void setUserSkipValidation(boolean skip) {
		ADDITIONAL_INFO.get().put("skipUserValidation", skip);
	}

	/** Whether the thread's work skips the checks of its user. */
	public static Boolean skipUserValidation() {
		return Boolean.TRUE.equals(ADDITIONAL_INFO.get().get("skipUserValidation"));
	}

	/** Marks the thread's writes as an organization administrator's, across help desks ("org_admin_operation"). */
	public static void enableOrgAdminOperation() {
		ADDITIONAL_INFO.get().put("org_admin_operation", true);
	}

	public static void disableOrgAdminOperation() {
		ADDITIONAL_INFO.get().remove("org_admin_operation");
	}

	public static void removeHelpdesk() {
		HELPDESK.remove();
	}

	/** Whether the thread works in an ESM directory (of many help desks): the install has one help desk. */
	public static boolean isESMDirectory() {
		return false;
	}

	/** Sets the thread to the help desk's work. */
	public static void loadHelpdeskDetails(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	/** A value the thread's work passes on ("skip_cancel_booking_validation", "isCITypeDeleteOperation"); null where none is set. */
	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	public static void setAdditionalInfo(String key, Object value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void remove() {
		USER.remove();
		HELPDESK.remove();
		ADDITIONAL_INFO.remove();
	}
}
