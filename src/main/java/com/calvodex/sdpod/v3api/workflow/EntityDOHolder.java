package com.calvodex.sdpod.v3api.workflow;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * A record that rules read, before (old) and after (new) its change: a variable's dotted path is
 * read on the new record, or on the old one where it begins with "old.". Through a collection a
 * path gives the values of its items.
 */
public class EntityDOHolder {

	private final Entity entity;
	private final JSONObject oldEntityObject;
	private final JSONObject newEntityObject;

	public EntityDOHolder(Entity entity, JSONObject oldEntityObject, JSONObject newEntityObject) {
		this.entity = entity;
		this.oldEntityObject = oldEntityObject;
		this.newEntityObject = newEntityObject;
	}

	public Entity getEntity() {
		return entity;
	}

	public JSONObject getOldEntityObject() {
		return oldEntityObject;
	}

	public JSONObject getNewEntityObject() {
		return newEntityObject;
	}

	public BaseType getValue(Variable variable) {
		String path = variable.getName();
		Object value = newEntityObject;
		if (path.startsWith("old.")) {
			value = oldEntityObject;
			path = path.substring(4);
		} else if (path.startsWith("new.")) {
			path = path.substring(4);
		}
		for (String token : path.split("\\.")) {
			value = step(value, token);
		}
		return BaseType.getBaseType(value);
	}

	private static Object step(Object value, String token) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).opt(token);
		}
		if (value instanceof JSONArray) {
			JSONArray values = new JSONArray();
			for (Object item : (JSONArray) value) {
				Object v = step(item, token);
				if (v != null) {
					values.put(v);
				}
			}
			return values;
		}
		return null;
	}
}
