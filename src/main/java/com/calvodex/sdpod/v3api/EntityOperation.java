package com.calvodex.sdpod.v3api;

/**
 * The operation of a v3 API request: POST adds, PUT updates, DELETE deletes, GET gets or lists.
 */
public enum EntityOperation {
	GET("GET"), ADD("POST"), UPDATE("PUT"), DELETE("DELETE");

	private final String httpMethod;

	EntityOperation(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	/** The HTTP method of the operation. */
	public String getHttpMethod() {
		return httpMethod;
	}
}
