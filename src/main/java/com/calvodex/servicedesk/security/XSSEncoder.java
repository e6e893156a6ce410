package com.calvodex.servicedesk.security;

/**
 * Text made safe to put in HTML: its markup characters as entities.
 */
public class XSSEncoder {

	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}

	public String encodeHTML(String text) {
		return text == null ? null
				: text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
