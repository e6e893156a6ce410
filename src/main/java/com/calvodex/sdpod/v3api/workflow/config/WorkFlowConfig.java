package com.calvodex.sdpod.v3api.workflow.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;

/**
 * The workflow configuration of a module, as the configuration file (workflow_conf.json) gives it:
 * the limits its API checks (api_validation), the entity it hangs under (parent_entity), the class
 * that holds its records for rules (entity_holder_class), the factory of its events
 * (event_factory), and under "workflows", by workflow type, the configuration of each workflow:
 * its class (config_class), events, criteria, actions and their dispatchers, and the class that
 * checks its criteria (criteria_validator_class).
 */
public class WorkFlowConfig {

	private static final JSONObject CONF;
	private static final Map<String, Optional<WorkFlowConfig>> WORKFLOWS = new ConcurrentHashMap<>();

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

	/** The kinds of workflows, by their names in the configuration. */
	public enum WorkFlowType {
		BUSINESS_RULES, CUSTOM_TRIGGER, CUSTOM_MENU, TIMER_STAGE_ONE, TIMER_STAGE_TWO, LIFECYCLE;

		/** The type of the name (any case); null for another. */
		public static WorkFlowType getValueForString(Object name) {
			return lookup(WorkFlowType.class, name);
		}
	}

	/** When workflows run: before the write, after it, or to authorize it. */
	public enum WorkFlowInvocationType {
		PRE_DB, POST_DB, AUTHORIZATION
	}

	/** The kinds of criteria that rules may have. */
	public enum CriteriaType {
		FIELD, OPERATIONAL_HOURS;

		public static CriteriaType getValueForString(String name) {
			return lookup(CriteriaType.class, name);
		}
	}

	/** What a script or function that an action runs may hand back to be done. */
	public enum ExternalActionReturnOperationType {
		FIELD_UPDATE, NEGATE;

		public static ExternalActionReturnOperationType getValueForString(String name) {
			return lookup(ExternalActionReturnOperationType.class, name);
		}
	}

	/** How a field update changes a field of several values. */
	public enum FieldUpdateConfigType {
		SET_VALUE, APPEND_VALUE, REMOVE_VALUE, REMOVE_ALL;

		public static FieldUpdateConfigType getValueForString(String name) {
			return lookup(FieldUpdateConfigType.class, name);
		}
	}

	/** The actions of rules: the field of an action record that holds each one's details, and the kinds each may be of. */
	public enum ActionType {
		FIELD_UPDATE("field_update", SubActionType.DEFAULT, SubActionType.CONDITIONAL_ACTION), NEGATE("negate_action", SubActionType.DEFAULT),
		NOTIFICATION("notification_action", SubActionType.DEFAULT), SCRIPT("script_action", SubActionType.DEFAULT),
		EXECUTE_CLASS("execute_class_action", SubActionType.DEFAULT), WEBHOOK("webhook", SubActionType.DEFAULT),
		CUSTOM_FUNCTION("custom_function", SubActionType.DEFAULT), TIMER("timer_action", SubActionType.DEFAULT),
		SUB_RULES("sub_rules", SubActionType.IF_ELSE, SubActionType.IF_IF, SubActionType.CONDITIONAL_ACTION);

		/** The kinds of an action: a plain one, or rules within the rule. */
		public enum SubActionType {
			DEFAULT, IF_ELSE, IF_IF, CONDITIONAL_ACTION;

			public static SubActionType getValueForString(String name) {
				return lookup(SubActionType.class, name);
			}
		}

		private final String actionAPIName;
		private final List<SubActionType> allowedSubActionTypes;

		ActionType(String actionAPIName, SubActionType... allowed) {
			this.actionAPIName = actionAPIName;
			this.allowedSubActionTypes = Arrays.asList(allowed);
		}

		public static ActionType getValueForString(String name) {
			return lookup(ActionType.class, name);
		}

		public String getActionAPIName() {
			return actionAPIName;
		}

		public List<SubActionType> getAllowedSubActionTypes() {
			return allowedSubActionTypes;
		}

		/** The actions that name a record kept elsewhere (a webhook, a custom function), whose id an edit may give. */
		public static List<ActionType> getAssociationTypeActions() {
			return Arrays.asList(WEBHOOK, CUSTOM_FUNCTION);
		}
	}

	private static <T extends Enum<T>> T lookup(Class<T> type, Object name) {
		try {
			return name == null ? null : Enum.valueOf(type, name.toString().toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	protected String module;
	protected WorkFlowType workFlowType;
	protected List<WorkFlowEvent> supportedWorkflowEvents = new ArrayList<>();
	protected JSONObject api_validations;
	protected String api_security_template_name;
	protected Entity ruleEntity;
	protected String criteria_validator_class = "com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator";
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

	/**
	 * The module's workflow of the type, made once from the configuration (its config_class,
	 * initialized and checked); empty where the module has none.
	 */
	public static Optional<WorkFlowConfig> getWorkflowConf(String module, WorkFlowType type) {
		if (module == null || type == null) {
			return Optional.empty();
		}
		return WORKFLOWS.computeIfAbsent(module + ":" + type, k -> {
			JSONObject workflows = CONF.optJSONObject(module) == null ? null : CONF.getJSONObject(module).optJSONObject("workflows");
			JSONObject json = workflows == null ? null : workflows.optJSONObject(type.name().toLowerCase());
			if (json == null) {
				return Optional.empty();
			}
			try {
				WorkFlowConfig config = (WorkFlowConfig) Class.forName(json.getString("config_class")).getDeclaredConstructor().newInstance();
				config.module = module;
				config.definition = CONF.getJSONObject(module);
				config.initWorkFlowConfig(config, json, type);
				config.validateWorkFlowConfig(config, type);
				return Optional.of(config);
			} catch (Exception e) {
				throw new IllegalStateException("The " + type + " workflow of " + module + " is not configured well", e);
			}
		});
	}

	/** Reads the workflow's JSON into the configuration; here its plain keys alone. */
	protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject json, WorkFlowType workFlowType) throws Exception {
		copyFromJSON(workflowConfig, json);
		workflowConfig.workFlowType = workFlowType;
	}

	/** Checks what was read; WorkFlowException where it does not do. */
	protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, WorkFlowType workFlowType) throws Exception {
		if (workFlowConfig.module == null) {
			throw new WorkFlowException("A workflow configuration of type " + workFlowType + " names no module");
		}
	}

	/** Sets each field of the object whose name is a key of the JSON (text, boolean, number or JSON object) to its value. */
	protected void copyFromJSON(Object object, JSONObject json) throws IllegalAccessException {
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Object value = json.opt(field.getName());
				if (value != null && value != JSONObject.NULL && !java.lang.reflect.Modifier.isStatic(field.getModifiers())
						&& field.getType().isAssignableFrom(value.getClass())) {
					field.setAccessible(true);
					field.set(object, value);
				}
			}
		}
	}

	/** The limits that the module's API checks, such as max_notification_template_count; null where none. */
	public JSONObject getAPIValidationJSON() {
		return definition.optJSONObject("api_validation");
	}

	public List<WorkFlowEvent> getSupportedWorkflowEvents() {
		return supportedWorkflowEvents;
	}

	/** The entity that the module's records hang under, whose fields rules may read through it; null where none. */
	public String getParentEntity() {
		return definition.optString("parent_entity", null);
	}

	/** The class that holds the module's records for rules. */
	@SuppressWarnings("unchecked")
	public Class<EntityDOHolder> getEntityHolderClass() throws ClassNotFoundException {
		return (Class<EntityDOHolder>) Class.forName(definition.optString("entity_holder_class", EntityDOHolder.class.getName()));
	}

	/** The factory of the module's events. */
	public WorkFlowEventFactory getWorkFlowEventFactory() throws ReflectiveOperationException {
		return (WorkFlowEventFactory) Class.forName(definition.optString("event_factory", WorkFlowEventFactory.class.getName()))
				.getConstructor(String.class).newInstance(module);
	}

	public String getApi_security_template_name() {
		return api_security_template_name;
	}

	/** The class that checks the criteria of the workflow's rules. */
	@SuppressWarnings("unchecked")
	public Class<WorkFlow> getWorkFlowCriteriaValidatorClass() throws ClassNotFoundException {
		return (Class<WorkFlow>) Class.forName(criteria_validator_class);
	}

	/** The entity of the workflow's rules ("rule_entity"; business rules by default). */
	public Entity getRuleEntity() {
		return ruleEntity != null ? ruleEntity : Entity.getByName("business_rule");
	}

	public Entity getRuleEntity(WorkFlowInvocationType invocationType) {
		return getRuleEntity();
	}

	/**
	 * The configuration of an action type of a module, as its "action_configs" entry (by the
	 * type's name) gives it: its class (config_class), read and checked once.
	 */
	public static class ActionConfig extends WorkFlowConfig {

		private static final Map<String, Optional<WorkFlowConfig>> ACTIONS = new ConcurrentHashMap<>();

		protected ActionType actionType;

		public static Optional<WorkFlowConfig> getActionConf(String module, ActionType type) {
			return ACTIONS.computeIfAbsent(module + ":" + type, k -> {
				JSONObject actions = CONF.optJSONObject(module) == null ? null : CONF.getJSONObject(module).optJSONObject("action_configs");
				JSONObject json = actions == null ? null : actions.optJSONObject(type.name().toLowerCase());
				if (json == null) {
					return Optional.empty();
				}
				try {
					ActionConfig config = (ActionConfig) Class.forName(json.getString("config_class")).getDeclaredConstructor().newInstance();
					config.module = module;
					config.initActionConfig(config, json, type);
					config.validateActionConfig(config, type);
					return Optional.of(config);
				} catch (Exception e) {
					throw new IllegalStateException("The " + type + " action of " + module + " is not configured well", e);
				}
			});
		}

		protected void initActionConfig(WorkFlowConfig workflowConfig, JSONObject json, ActionType actionType) throws Exception {
			copyFromJSON(workflowConfig, json);
			this.actionType = actionType;
		}

		protected void validateActionConfig(WorkFlowConfig workFlowConfig, ActionType actionType) throws Exception {
		}
	}

	public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
		return null;
	}

	public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType type, WorkFlowInvocationType invocationType) {
		return null;
	}

	public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
		return Collections.emptySet();
	}
}
