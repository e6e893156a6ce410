package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * An entity's JSON: its fields by name, with "id". It knows its entity's name and the keys that the
 * caller gave (tracked keys).
 */
public class EntityBeanObject extends JSONObject {

	private String entityOrRelationName;
	private final List<String> trackedKeys = new ArrayList<>();
	private boolean trackMerged;

	/** A new bean of the entity's bean class. */
	public static EntityBeanObject getNewBeanObject(Entity entity) {
		return entity.getNewBeanObject();
	}

	public Long getId() {
		return has("id") && !isNull("id") ? Long.valueOf(get("id").toString()) : null;
	}

	public void setId(Long id) {
		put("id", id == null ? JSONObject.NULL : String.valueOf(id));
	}

	public String getEntityOrRelationName() {
		return entityOrRelationName;
	}

	public void setEntityOrRelationName(String entityOrRelationName) {
		this.entityOrRelationName = entityOrRelationName;
	}

	public List<String> getTrackedJSONKeys() {
		return trackedKeys;
	}

	public void insertTrackedKey(String key) {
		if (!trackedKeys.contains(key)) {
			trackedKeys.add(key);
		}
	}

	/** While on, the keys that merge puts are tracked as given. */
	public void trackUserGivenJSONKeys(boolean track) {
		trackMerged = track;
	}

	/** Puts each key of the JSON into the bean, tracking it where tracking is on. */
	public void merge(JSONObject json) {
		for (String key : json.keySet()) {
			put(key, json.get(key));
			if (trackMerged) {
				insertTrackedKey(key);
			}
		}
	}

	/** A deep copy: a bean of the same class, entity and tracked keys. */
	@Override
	public Object clone() {
		EntityBeanObject copy;
		try {
			copy = getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		copy.setEntityOrRelationName(getEntityOrRelationName());
		for (String key : keySet()) {
			Object value = get(key);
			copy.put(key, value instanceof EntityBeanObject ? ((EntityBeanObject) value).clone()
					: value instanceof JSONObject ? new JSONObject(value.toString()) : value instanceof org.json.JSONArray ? copyArray((org.json.JSONArray) value) : value);
		}
		copy.trackedKeys.addAll(trackedKeys);
		return copy;
	}

	private static org.json.JSONArray copyArray(org.json.JSONArray array) {
		org.json.JSONArray copy = new org.json.JSONArray();
		for (Object item : array) {
			copy.put(item instanceof EntityBeanObject ? ((EntityBeanObject) item).clone() : item instanceof JSONObject ? new JSONObject(item.toString()) : item);
		}
		return copy;
	}

	public boolean isUserGivenField(String key) {
		return trackedKeys.contains(key);
	}

	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
	}

	public EntityBeanObject getEntityBeanObject(Field field) {
		return getEntityBeanObject(field.getName());
	}

	public JSONObject put(Field field, Object value) {
		return put(field.getName(), value);
	}

	public Object get(Field field) {
		return get(field.getName());
	}

	public boolean isNull(Field field) {
		return isNull(field.getName());
	}

	/** A date-time: {value} or a number; null where there is none. */
	public Long getDateTimeValue(String key) {
		Object value = opt(key);
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("value");
		}
		return value == null || value == JSONObject.NULL ? null : Long.valueOf(value.toString());
	}

	public void setDateTimeValue(String key, Long value) {
		put(key, value == null ? JSONObject.NULL : new JSONObject().put("value", String.valueOf(value)));
	}
}
