package com.calvodex.servicedesk.mvc;

/**
 * Where an action sends the request on: a view (a JSP) or another path.
 */
public class ActionForward {

	private final String path;

	public ActionForward(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
