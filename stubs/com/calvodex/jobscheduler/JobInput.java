/* Stand-in for the maker's job scheduler: the input of a queued job. */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {

	private final JSONObject input;

	public JobInput(JSONObject input) {
		this.input = input;
	}

	public JSONObject getInput() {
		return input;
	}
}
