package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the asset area.
 */
public class AssetConstants {

	/** The internal names of the built-in product types. */
	public static final List<String> DEFAULT_PRODUCTTYPES = Arrays.asList("Workstation", "Server");
}
