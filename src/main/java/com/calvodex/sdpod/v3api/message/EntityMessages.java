package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * The messages of a response, localized from the message bundle.
 */
public class EntityMessages {

	private final List<JSONObject> messages = new ArrayList<>();
	private MessageType status = MessageType.SUCCESS;
	private int failureCode;

	public void addLocalizedSuccessMessage(String key) {
		messages.add(new JSONObject().put("type", "success").put("status_code", 2000).put("message", SDResourceBundle.getI18nMsg(key)));
	}

	public void addLocalizedMesasge(MessageType type, String key) {
		if (type == MessageType.FAILED) {
			fail(4000, key, null);
		} else {
			addLocalizedSuccessMessage(key);
		}
	}

	/** A failure: an SDPAPIException with its code, key and field, or else an internal error (4004). */
	public void addFailure(Exception e) {
		if (e instanceof SDPAPIException) {
			SDPAPIException ex = (SDPAPIException) e;
			fail(ex.getErrorCode(), ex.getMessage(), ex.getField());
		} else {
			fail(4004, "apicodes.4004", null);
		}
	}

	private void fail(int code, String key, String field) {
		JSONObject message = new JSONObject().put("type", "failed").put("status_code", code).put("message", SDResourceBundle.getI18nMsg(key));
		if (field != null) {
			message.put("field", field);
		}
		messages.add(message);
		if (status != MessageType.FAILED) {
			failureCode = code;
		}
		status = MessageType.FAILED;
	}

	public List<JSONObject> getMessages() {
		return messages;
	}

	public MessageType getStatus() {
		return status;
	}

	public int getFailureCode() {
		return failureCode;
	}
}
