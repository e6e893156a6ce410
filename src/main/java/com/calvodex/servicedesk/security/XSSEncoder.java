package com.calvodex.servicedesk.security;

/**
 * Text made safe to put in HTML: its markup characters as entities.
 */
public class XSSEncoder {

	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}

	/** The text as a JavaScript string literal's content: quotes, backslashes, markup and line breaks escaped. */
	public String encodeJS(String text) {
		StringBuilder js = new StringBuilder();
		for (char c : text.toCharArray()) {
			js.append(Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '@' || c == '_' || c == '-' ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return js.toString();
	}

	public String encodeHTML(String text) {
		return text == null ? null
				: text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
