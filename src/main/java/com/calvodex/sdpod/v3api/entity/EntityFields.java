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
			if (columnName != null && columnName.equals(field.getColumnName())) {
				return field;
			}
		}
		return null;
	}

	/** The field of the child entity that refers to the parent; null where there is none. */
	public static Field getRelationshipField(Entity parent, Entity child) {
		for (Field field : child.getFields()) {
			if (field.getRefEntity() == parent && field.getColumnName() != null) {
				return field;
			}
		}
		return null;
	}

	/** The field of the parent that holds the child entity's records; the parent's identifier where none does. */
	public static Field getCollectionField(Entity parent, Entity child) {
		for (Field field : parent.getFields()) {
			if (field.getChildEntity() == child) {
				return field;
			}
		}
		return parent.getIdentifierField();
	}
}
