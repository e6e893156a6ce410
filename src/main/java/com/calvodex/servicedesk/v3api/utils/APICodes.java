package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of the v3 API's failures.
 */
public class APICodes {

	public enum CodeEnum {
		MAX_LENGTH_EXCEEDED(4018);

		private final int code;

		CodeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
