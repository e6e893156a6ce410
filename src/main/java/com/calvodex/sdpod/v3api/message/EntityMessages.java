/*
 * Keeps response messages in the order they are added, along with an overall status: any failure
 * turns the status to failed, and the first failure fixes the failure code. Message keys are
 * resolved through the bundle. getMessagesJSON reports 4000 or 2000 from the status alone,
 * whatever code each message carries.
 */
package com.calvodex.sdpod.v3api.message;

import java.text.MessageFormat;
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

	/**
	 * Any type other than FAILED is added as a success message with code 2000.
	 */
	public void addLocalizedMesasge(MessageType type, String key) {
		if (type == MessageType.FAILED) {
			fail(4000, SDResourceBundle.getI18nMsg(key), null);
		} else {
			addLocalizedSuccessMessage(key);
		}
	}

	/** A failure: an SDPAPIException with its code, key and field, or else an internal error (4004). */
	public void addFailure(Exception e) {
		if (e instanceof SDPAPIException) {
			SDPAPIException ex = (SDPAPIException) e;
			String text = SDResourceBundle.getI18nMsg(ex.getMessage());
			// The bundle text is used as a MessageFormat pattern only when the exception has an
			// argument; for example, "{0} is invalid" with the argument "name" becomes "name is
			// invalid".
			fail(ex.getErrorCode(), ex.getArgument() == null ? text : MessageFormat.format(text, ex.getArgument()), ex.getField());
		} else {
			fail(4004, SDResourceBundle.getI18nMsg("apicodes.4004"), null);
		}
	}

	private void fail(int code, String text, String field) {
		JSONObject message = new JSONObject().put("type", "failed").put("status_code", code).put("message", text);
		if (field != null) {
			message.put("field", field);
		}
		messages.add(message);
		// Only the first failure sets failureCode and later ones keep it; for example, failures
		// 4008 then 4001 leave the code at 4008.
		if (status != MessageType.FAILED) {
			failureCode = code;
		}
		status = MessageType.FAILED;
	}

	/** The messages as a response status: {status_code, status, messages}. */
	public JSONObject getMessagesJSON(com.calvodex.sdpod.v3api.EntityOperation operation, boolean unused) {
		boolean failed = status == MessageType.FAILED;
		// The overall code is 4000 on any failure, whatever the codes of the individual messages.
		return new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success")
				.put("messages", new org.json.JSONArray(messages));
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
