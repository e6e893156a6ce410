package com.adventnet.servicedesk.utils;

/**
 * The message bundle in a user's language: one language for every user here.
 */
public class SDResourceBundle {

	public SDResourceBundle(Long userId) {
	}

	/** The bundle of the install's language. */
	public static SDResourceBundle getDefaultLocaleResourceBundle() {
		return new SDResourceBundle((Long) null);
	}

	public String getString(String key) {
		return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key);
	}

	/** The bundle of the language of the request's user. */
	public SDResourceBundle(javax.servlet.http.HttpServletRequest request) {
	}

	/** The text of the key with the arguments (numbers...) put in its {0}, {1}, ... */
	public String getString(String key, Object[] args) {
		return java.text.MessageFormat.format(getString(key), args);
	}

	/** The text of the key with the arguments put in its {0}, {1}, ... */
	public String getString(String key, String[] args) {
		return java.text.MessageFormat.format(getString(key), (Object[]) args);
	}
}
