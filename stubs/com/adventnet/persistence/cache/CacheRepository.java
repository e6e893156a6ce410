/* Stand-in for the maker's cache: entries by key, each dropped when one of the tables it names changes. */
package com.adventnet.persistence.cache;

import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {

	private final Map<String, Object> entries = new ConcurrentHashMap<>();
	private final Map<String, List<String>> tablesOfEntry = new ConcurrentHashMap<>();

	public Object getFromCache(String key, List<String> tableNames, boolean cloneValue) {
		Object value = entries.get(key);
		return cloneValue && value instanceof DataObject ? ((DataObject) value).clone() : value;
	}

	public void addToCache(String key, Object value, List<String> tableNames) {
		entries.put(key, value);
		tablesOfEntry.put(key, tableNames == null ? List.of() : List.copyOf(tableNames));
	}

	/** Drops every entry that names the table. */
	public void tableChanged(String tableName) {
		tablesOfEntry.forEach((key, tables) -> {
			if (tables.contains(tableName)) {
				entries.remove(key);
				tablesOfEntry.remove(key);
			}
		});
	}
}
