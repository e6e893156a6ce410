package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * A value that criteria compare: a text, number, boolean, JSON object (a referred record, a date),
 * an array of values (BaseType[]), or null.
 */
public class BaseType {

	private final Object value;

	private BaseType(Object value) {
		this.value = value;
	}

	public static BaseType getBaseType(Object value) {
		if (value instanceof BaseType) {
			return (BaseType) value;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			BaseType[] values = new BaseType[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = getBaseType(array.get(i));
			}
			return new BaseType(values);
		}
		return new BaseType(value == JSONObject.NULL ? null : value);
	}

	public static BaseType getBaseType(Object value, Field field) {
		return getBaseType(value);
	}

	public Object getValue() {
		return value;
	}

	public Class<?> getType() {
		return value == null ? null : value.getClass();
	}

	/** The value as text; an array as its JSON. */
	@Override
	public String toString() {
		if (value instanceof BaseType[]) {
			JSONArray array = new JSONArray();
			for (BaseType item : (BaseType[]) value) {
				array.put(item.getValue() == null ? JSONObject.NULL : item.getValue());
			}
			return array.toString();
		}
		return String.valueOf(value);
	}
}
