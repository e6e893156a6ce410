package com.calvodex.sdpod.v3api.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message bundle: the text of a key, or the key itself where the bundle lacks it.
 */
public class SDResourceBundle {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ApplicationResources");

	public static String getI18nMsg(String key) {
		try {
			return key == null ? null : BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
