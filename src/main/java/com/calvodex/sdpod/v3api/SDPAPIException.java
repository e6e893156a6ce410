package com.calvodex.sdpod.v3api;

/**
 * A failure of a v3 API request: its status code (4001 bad field value, 4002 not allowed, 4004
 * internal error, 4007 operation restricted, 4008 no such record, 4012 mandatory field), the message
 * key and the field it concerns.
 */
public class SDPAPIException extends Exception {

	private final int errorCode;
	private final String field;
	private final Object argument;

	public SDPAPIException(int errorCode) {
		this("apicodes." + errorCode, errorCode, null);
	}

	public SDPAPIException(int errorCode, String field) {
		this("apicodes." + errorCode, errorCode, field);
	}

	/** A failure of the field, with what the message tells of it (field_key...). */
	public SDPAPIException(int errorCode, String field, org.json.JSONObject messageObject) {
		this("apicodes." + errorCode, messageObject, errorCode, field);
	}

	public SDPAPIException(String messageKey, int errorCode) {
		this(messageKey, errorCode, null);
	}

	public SDPAPIException(String messageKey, int errorCode, String field) {
		this(messageKey, null, errorCode, field);
	}

	public SDPAPIException(int errorCode, java.util.List<?> fields) {
		this("apicodes." + errorCode, null, errorCode, fields);
	}

	/** A failure of several fields (the first named, where there is one). */
	public SDPAPIException(String messageKey, String argument, int errorCode, java.util.List<?> fields) {
		this(messageKey, argument == null || argument.isEmpty() ? null : argument, errorCode, fields == null || fields.isEmpty() ? null : String.valueOf(fields.get(0)));
	}

	/** The argument fills {0} of the message. */
	public SDPAPIException(String messageKey, Object argument, int errorCode, String field) {
		super(messageKey);
		this.argument = argument;
		this.errorCode = errorCode;
		this.field = field;
	}

	public Object getArgument() {
		return argument;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getField() {
		return field;
	}
}
