package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The handler of a lookup entity, whose records are read far more often than written: a record's
 * JSON is kept in the cache until its table, or a table of the children it holds, changes.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

	public CachedEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		String key = "v3:" + entity.getName() + ":" + id;
		List<String> tables = new ArrayList<>();
		tablesOf(entity, tables);
		EntityBeanObject cached = (EntityBeanObject) CacheManager.getCacheRepository().getFromCache(key, tables, false);
		if (cached == null) {
			cached = super.get(id);
			CacheManager.getCacheRepository().addToCache(key, cached, tables);
		}
		EntityBeanObject copy = new EntityBeanObject();
		for (String k : cached.keySet()) {
			copy.put(k, cached.get(k));
		}
		return copy;
	}

	private static void tablesOf(Entity entity, List<String> tables) {
		tables.add(entity.getTableName());
		for (Field field : entity.getFields()) {
			if (field.isCollection() && !tables.contains(field.getChildEntity().getTableName())) {
				tablesOf(field.getChildEntity(), tables);
			}
		}
	}
}
