package com.calvodex.common.util;

import java.util.Collections;
import java.util.Map;

/**
 * The inline images that clients may cache: by entity name, the fields whose images have a
 * cache-control config. No module of this install caches its inline images.
 */
public class MediaCacheConfig {

	public static final Map<String, Map<String, Object>> MODULE_VS_CONFIG = Collections.emptyMap();
}
