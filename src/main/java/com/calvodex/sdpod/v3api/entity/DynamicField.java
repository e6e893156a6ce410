package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field that an administrator added to a custom module: a UDFField row, whose id it has.
 */
public class DynamicField extends Field {

	private final long id;

	DynamicField(Entity entity, String name, String columnName, FieldType fieldType, JSONObject definition) {
		super(entity, name, columnName, fieldType, definition);
		id = definition.getLong("field_id");
	}

	public long getId() {
		return id;
	}
}
