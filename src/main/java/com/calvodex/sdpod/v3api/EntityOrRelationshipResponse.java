package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The response of a request: its data under its name (an entity, a plural for a list, or a
 * convenience operation), the list_info of a list, meta information, and the messages that make up
 * its response_status.
 */
public class EntityOrRelationshipResponse {

	private final String name;
	private Object data;
	private JSONObject listInfo;
	private JSONObject meta;
	private final List<EntityMessages> messages = new ArrayList<>();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	/** A response of the name; whether it names a relationship does not change it. */
	public EntityOrRelationshipResponse(String name, boolean isRelationship) {
		this(name);
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public void setMeta(JSONObject meta) {
		this.meta = meta;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	public void addMessages(List<EntityMessages> entityMessages) {
		messages.addAll(entityMessages);
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}

	public MessageType getFinalStatus() {
		for (EntityMessages m : messages) {
			if (m.getStatus() == MessageType.FAILED) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/** The first failure's status code, 0 where none failed. */
	public int getFailureCode() {
		for (EntityMessages m : messages) {
			if (m.getStatus() == MessageType.FAILED) {
				return m.getFailureCode();
			}
		}
		return 0;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		boolean failed = getFinalStatus() == MessageType.FAILED;
		JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
		JSONArray list = new JSONArray();
		messages.forEach(m -> m.getMessages().forEach(list::put));
		if (!list.isEmpty()) {
			status.put("messages", list);
		}
		JSONObject result = new JSONObject().put("response_status", status);
		if (data instanceof JSONObject && ((JSONObject) data).has("response_status") && ((JSONObject) data).has(name)) {
			// a whole result set as data (one request's result passed on as another's) gives its records
			result.put(name, ((JSONObject) data).get(name));
		} else if (data != null) {
			// a list's records come as an array
			result.put(name, data instanceof Object[] ? new JSONArray(data) : data);
		}
		if (listInfo != null) {
			result.put("list_info", listInfo);
		}
		if (meta != null) {
			result.put("meta", meta);
		}
		return result;
	}
}
