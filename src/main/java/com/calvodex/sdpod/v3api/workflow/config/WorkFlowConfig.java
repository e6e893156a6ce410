package com.calvodex.sdpod.v3api.workflow.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.json.JSONObject;

/**
 * The workflow configuration of a module, as the configuration file (workflow_conf.json) gives it:
 * here the limits that its API checks (api_validation).
 */
public class WorkFlowConfig {

	private static final JSONObject CONF;

	static {
		try (InputStream in = WorkFlowConfig.class.getResourceAsStream("/workflow_conf.json")) {
			CONF = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("The workflow configuration could not be read", e);
		}
	}

	/** How a notification goes out, with the name that notification types end in. */
	public enum NotificationModeType {
		E_MAIL("E-Mail"), SMS("SMS");

		private final String aliasName;

		NotificationModeType(String aliasName) {
			this.aliasName = aliasName;
		}

		public String getAliasName() {
			return aliasName;
		}
	}

	protected String module;
	private JSONObject definition;

	/** The module's configuration; empty where the file has none. */
	public static Optional<WorkFlowConfig> getEntityDefaultConf(String module) {
		JSONObject definition = module == null ? null : CONF.optJSONObject(module);
		if (definition == null) {
			return Optional.empty();
		}
		WorkFlowConfig config = new WorkFlowConfig();
		config.module = module;
		config.definition = definition;
		return Optional.of(config);
	}

	/** The limits that the module's API checks, such as max_notification_template_count; null where none. */
	public JSONObject getAPIValidationJSON() {
		return definition.optJSONObject("api_validation");
	}
}
