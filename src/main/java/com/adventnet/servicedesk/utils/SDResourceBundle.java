package com.adventnet.servicedesk.utils;

/**
 * The message bundle in a user's language: one language for every user here.
 */
public class SDResourceBundle {

	public SDResourceBundle(Long userId) {
	}

	public String getString(String key) {
		return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key);
	}
}
