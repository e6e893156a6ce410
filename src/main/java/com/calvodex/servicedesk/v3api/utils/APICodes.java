/*
 * Maps each named v3 API failure to its numeric status code, read through getCode. The codes shown
 * fall between 4012 and 4022.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of the v3 API's failures.
 */
public class APICodes {

	public enum CodeEnum {
		MAX_LENGTH_EXCEEDED(4018), VALUE_MANDATORY(4012), DUPLICATE_VALUE_PROVIDED(4014), EXACT_LENGTH_NOT_MATCHED(4019), VALUE_NOT_NUMBER(4020),
		DEPENDENCY_VIOLATION(4021), UDF_OPTION_SELECTION_LIMIT_EXCEEDED(4022);

		private final int code;

		CodeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
