/* Stand-in for the maker's cache: one repository of entries, each dropped when a table it names changes. */
package com.adventnet.persistence.cache;

public final class CacheManager {

	private static final CacheRepository REPOSITORY = new CacheRepository();

	private CacheManager() {
	}

	public static CacheRepository getCacheRepository() {
		return REPOSITORY;
	}
}
