package com.calvodex.servicedesk.mvc;

import java.util.Map;

/**
 * An action as the mappings name it: its path, and its forwards by name.
 */
public class ActionMapping {

	private final String path;
	private final Map<String, String> forwards;

	public ActionMapping(String path, Map<String, String> forwards) {
		this.path = path;
		this.forwards = forwards;
	}

	public String getPath() {
		return path;
	}

	/** The forward of the name; null for none (or no name). */
	public ActionForward findForward(String name) {
		String target = name == null ? null : forwards.get(name);
		return target == null ? null : new ActionForward(target);
	}
}
