package com.calvodex.sdpod.v3api.entity;

/**
 * A field of an entity: its name, column and type.
 */
public class Field {

	private final String name;
	private final String columnName;
	private final FieldType fieldType;

	public Field(String name, String columnName, FieldType fieldType) {
		this.name = name;
		this.columnName = columnName;
		this.fieldType = fieldType;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/** The value as stored in the column, from its JSON form; null where it does not fit the type. */
	public Object toColumnValue(Object json) {
		if (json == null || json == org.json.JSONObject.NULL) {
			return null;
		}
		switch (fieldType) {
		case LONG:
			return json instanceof Number ? Long.valueOf(((Number) json).longValue()) : Long.valueOf(json.toString());
		case DOUBLE:
			return json instanceof Number ? Double.valueOf(((Number) json).doubleValue()) : Double.valueOf(json.toString());
		case BOOLEAN:
			if (json instanceof Boolean) {
				return json;
			}
			if (!"true".equalsIgnoreCase(json.toString()) && !"false".equalsIgnoreCase(json.toString())) {
				throw new IllegalArgumentException(name);
			}
			return Boolean.valueOf(json.toString());
		default:
			return json.toString();
		}
	}
}
