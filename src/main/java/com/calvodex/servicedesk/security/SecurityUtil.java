package com.calvodex.servicedesk.security;

/**
 * Names made safe to join into a path.
 */
public class SecurityUtil {

	private static final SecurityUtil INSTANCE = new SecurityUtil();

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	/** The name with no "..", "/" or "\\" left in it. */
	public String removeDirectoryTraversalChars(String name) {
		String safe = name;
		for (String part : new String[] { "..", "/", "\\" }) {
			safe = safe.replace(part, "");
		}
		return safe;
	}
}
