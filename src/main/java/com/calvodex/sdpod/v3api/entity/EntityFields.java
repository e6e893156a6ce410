package com.calvodex.sdpod.v3api.entity;

/**
 * Lookups of an entity's fields.
 */
public class EntityFields {

	public static Field getFieldByName(Entity entity, String name) {
		return entity.getFieldByName(name);
	}

	public static Field getFieldByColumnName(Entity entity, String columnName) {
		for (Field field : entity.getFields()) {
			if (field.getColumnName().equals(columnName)) {
				return field;
			}
		}
		return null;
	}
}
