package com.calvodex.servicedesk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON of objects, and comparisons and merges of JSON.
 */
public class JSONUtil {

	private static final JSONUtil INSTANCE = new JSONUtil();

	public static JSONUtil getInstance() {
		return INSTANCE;
	}

	/** Puts a field of an object's class into the JSON. */
	public interface FieldConverter {
		void convert(JSONObject outputJSON, Class<?> objectClass, Field field);
	}

	/** The object's instance fields (of its class and superclasses), each put by the converter. */
	public JSONObject toJSONObject(Object object, FieldConverter converter) {
		JSONObject json = new JSONObject();
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					converter.convert(json, c, field);
				}
			}
		}
		return json;
	}

	/** Puts the field's value in the object under the field's name. */
	public void convertClassFieldToJSON(JSONObject outputJSON, Class<?> objectClass, Field field, Object object) {
		try {
			field.setAccessible(true);
			Object value = field.get(object);
			outputJSON.put(field.getName(), value == null ? JSONObject.NULL : value instanceof Enum ? value.toString() : value);
		} catch (IllegalAccessException | RuntimeException e) {
			// a field that can't be read is left out
		}
	}

	/** The target with each key of the source put over it; nested objects are overwritten key by key. */
	public JSONObject overWriteJSONObject(JSONObject target, JSONObject source) {
		JSONObject result = target == null ? new JSONObject() : target;
		for (String key : source.keySet()) {
			Object value = source.get(key);
			if (value instanceof JSONObject && result.opt(key) instanceof JSONObject) {
				overWriteJSONObject(result.getJSONObject(key), (JSONObject) value);
			} else {
				result.put(key, value);
			}
		}
		return result;
	}

	public boolean jsonObjectEquals(JSONObject a, JSONObject b, Object unused) {
		return a.similar(b);
	}

	public boolean jsonArrayEquals(JSONArray a, JSONArray b) {
		return a.similar(b);
	}

	/**
	 * What differs between the two objects: the values of the key given where either has it (as
	 * text), else of every key of both; empty where they agree. The path is where the objects sit.
	 */
	public JSONObject findDiffJSONObject(JSONObject a, JSONObject b, String key, LinkedList<String> path) {
		JSONObject diff = new JSONObject();
		java.util.Set<String> keys = new java.util.LinkedHashSet<>(a.keySet());
		keys.addAll(b.keySet());
		for (String k : key != null && (a.has(key) || b.has(key)) ? java.util.List.of(key) : keys) {
			if (!String.valueOf(a.opt(k)).equals(String.valueOf(b.opt(k)))) {
				diff.put(k, new JSONObject().put("old", a.opt(k)).put("new", b.opt(k)));
			}
		}
		return diff;
	}
}
