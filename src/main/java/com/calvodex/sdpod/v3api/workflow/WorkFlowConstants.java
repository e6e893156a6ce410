/*
 * Holds the string keys and marker values that workflow code reads and writes when handling JSON
 * configuration, request data and shared context. Every member is implicitly public, static and
 * final, so any class can use them by name or by implementing the interface. Each string is a
 * compile-time constant that is inlined into callers. Several names share one value, so code that
 * compares strings cannot tell those names apart.
 */
package com.calvodex.sdpod.v3api.workflow;

public interface WorkFlowConstants {
    /**
     * Lower snake-case keys for common record properties such as identity, naming, module and
     * type.
     */
    String ID = "id";
    String FIELD_KEY = "field_key";
    String MODULE = "module";
    String KEY = "key";
    String NAME ="name";
    String DESCRIPTION ="description";
    String GROUP ="group";
    String TYPE = "type";
    String RULE_TYPE = "rule_type";
    String RULE_SUB_TYPE = "rule_sub_type";
    String ENTITY = "entity";
    String DISPLAY_NAME = "display_name";
    String DISPLAY_VALUE = "display_value";
    /**
     * The is_ prefixed keys name flags; only the key string lives here, not any default for the
     * flag.
     */
    String IS_CASCADE ="is_cascade";
    String IS_ENABLED = "is_enabled";
    String IS_OVERRIDE = "is_override";
    String IS_ACTIVE = "is_active";
    String IS_SYSTEM_OPERATION = "is_system_operation";
    String ORDER = "order";
    String WORKFLOW_TYPE = "workflow_type";
    String EXTENDED_MODULE = "extended_module";
    String MODULE_TYPE = "module_type";
    /**
     * Audit keys for who created a record and when it was created or last updated.
     */
    String CREATED_BY="created_by";
    String CREATED_TIME="created_time";
    String LAST_UPDATED_TIME="last_updated_time";
    String EXECUTE_ON_FIRST_MATCH="execute_on_first_match";
    String IS_SUBRULE="is_subrule";
    String SUB_TYPE="sub_type";
    String CONDITIONAL_ACTION="conditional_action";
    /**
     * The if_if and if_else branch keys sit next to conditional_action. ANY_TIME repeats the value
     * of ANYTIME declared further down.
     */
    String IF_IF="if_if";
    String IF_ELSE="if_else";
    String ANY_TIME="anytime";
    String WITHIN_OPERATIONAL_HOURS="within_operational_hours";
    String OUTSIDE_OPERATIONAL_HOURS="outside_operational_hours";
    String RULE="rule";
    /**
     * Each value in this group equals its own constant name, so none collides with a lower-case
     * key declared here.
     */
    String DEFAULT_SITE ="DEFAULT_SITE";
    String WORKFLOW_TRANSIENT_OBJECT="WORKFLOW_TRANSIENT_OBJECT";
    String WORKFLOW_TRANSIENT_OBJECT_HOLDER="WORKFLOW_TRANSIENT_OBJECT_HOLDER";
    String WFRULE_TRANSIENT_OBJECT="WFRULE_TRANSIENT_OBJECT";
    String WFRULE_TRANSIENT_OBJECT_HOLDER="WFRULE_TRANSIENT_OBJECT_HOLDER";
    String WFACTION_TRANSIENT_OBJECT="WFACTION_TRANSIENT_OBJECT";
    String WFACTION_TRANSIENT_OBJECT_HOLDER="WFACTION_TRANSIENT_OBJECT_HOLDER";
    String WORKFLOW_OPERATION_INFO ="WORKFLOW_OPERATION_INFO";
    String WORKFLOW_META_DETAILS ="WORKFLOW_META_DETAILS";
    String WORKFLOW_META_DETAILS_HOLDER ="WORKFLOW_META_DETAILS_HOLDER";
    String DEPENDS_ON ="depends_on";
    String EVENTS ="events";
    /**
     * RULE_CRITERIA is upper case like the names above. The criteria keys after it are lower case:
     * field, value, values, condition, logical_operator and children.
     */
    String RULE_CRITERIA ="RULE_CRITERIA";
    String CRITERIA="criteria";
    String CRITERIA_CUSTOM_FUNCTION="criteria_custom_function";
    String FIELD="field";
    String VALUE="value";
    String VALUES="values";
    String CONDITION="condition";
    String LOGICAL_OPERATOR="logical_operator";
    String CHILDREN="children";
    /**
     * RULE_ACTIONS and RULE_ACTION_FIELD_UPDATE follow the upper-case style, while the action keys
     * after them are lower case.
     */
    String RULE_ACTIONS="RULE_ACTIONS";
    String RULE_ACTION_FIELD_UPDATE="RULE_ACTION_FIELD_UPDATE";
    String ACTION="action";
    String ACTIONS="actions";
    String NEGATE_ACTION="negate_action";
    String REASON="reason";
    String SCRIPT_ACTION="script_action";
    String COMMAND="command";
    String NOTIFICATION_ACTION="notification_action";
    /**
     * NOTIFY_TYPE has the same value as TYPE, so both constants match the same key.
     */
    String NOTIFY_TYPE="type";
    String NOTIFY_TO="notify_to";
    String NOTIFY_USERS="notify_users";
    String NOTIFY_PLACEHORDERS="notify_placeholders";
    String NOTIFY_ORG_ROLES="notify_org_roles";
    String NOTIFY_CC="notify_cc";
    String NOTIFICATION_TEMPLATE="notification_template";
    String NOTIFIFACTION_MODE="mode";
    String FILE_ATTACHMENTS="file_attachments";
    String DRE_ACTION="dre_action";
    /**
     * Each action kind key here is a distinct string, except that TIMER_ACTION repeats the value
     * of TIMER declared further down.
     */
    String FIELD_UPDATE_ACTION= "field_update";
    String RULE_ACTION= "rule_action";
    String WEBHOOK= "webhook";
    String RULE_LIST_ACTION="rule_list_action";
    String INTERNAL_API_CALL_ACTION= "internal_api_call_action";
    String TIMER_ACTION= "timer";
    String HREF="href";
    String SUPPORTED_ACTIONS="supported_actions";
    String  SET_SLA= "set_sla";
    String  SUB_RULES= "sub_rules";
    /**
     * Mail-style keys for recipients, subject, content and attachment details, plus url,
     * http_method and input_data.
     */
    String  TO= "to";
    String  CC= "cc";
    String  SUBJECT= "subject";
    String  CONTENT= "content";
    String  ATTACHMENTS= "attachments";
    String  PATH= "path";
    String  SIZE= "size";
    String  IMAGES= "images";
    String  URL= "url";
    String HTTP_METHOD="http_method";
    String  INPUT_DATA= "input_data";
    String CUSTOM_FUNCTION="custom_function";
    /**
     * JOB_SCHEDULER_INFO holds a value that differs from its own name, so searching by the name
     * and by the value finds different text.
     */
    String JOB_SCHEDULER_INFO="JOB_SCHEDULER_FILE_PATH";
    String JOB_SCHEDULER_DATA ="JOB_SCHEDULER_DATA";
    String ORGANIZE="organize";
    String GET_ASSOCIATED_WORKFLOWS="get_associated_workflows";
    /**
     * Limit keys for recipient counts and field constraints. MAX_VALUES is camelCase, unlike the
     * snake-case keys beside it.
     */
    String MAX_NOTIFICATION_TO_RECIPIENTS_COUNT="max_notification_to_recipients_count";
    String MAX_NOTIFICATION_CC_RECIPIENTS_COUNT="max_notification_cc_recipients_count";
    String CONSTRAINTS ="constraints";
    String EXACT_LENGTH ="exact_length";
    String MANDATORY ="mandatory";
    String MAX_LENGTH ="max_length";
    String NUMBER_ONLY="number_only";
    String MAX_VALUES="maxValues";
    /**
     * Placeholder tokens are written as ${...}. TIMER_REMINDER_COUNT_DOLLAR_VAR is the only one
     * with a dotted path inside, joining the current_scheduled_timer and repeat_count keys
     * declared below.
     */
    String RULE_NAME_DOLLAR_VAR = "${RuleName}";
    String ACTION_NAME_DOLLAR_VAR = "${ActionName}";
    String UPDATED_PROPERTIES_DOLLAR_VAR = "${UpdatedProperties}";
    String TIMER_REMINDER_COUNT_DOLLAR_VAR = "${current_scheduled_timer.repeat_count}";
    String STRING_EMPTY ="";
    String PRODUCT_NAME_DOLLAR_VAR = "${ProductName}";
    /**
     * PRODUCT_NAME is the name inside PRODUCT_NAME_DOLLAR_VAR without the ${ and } wrapper.
     */
    String PRODUCT_NAME = "ProductName";
    String PLAIN_TEXT_NAME = "plain_text_name";
    String SUBJECT_DOLLAR_VARIABLES="subject_dollar_variables";
    String CONTENT_DOLLAR_VARIABLES="content_dollar_variables";
    /**
     * Lower-case logical operator values for joining criteria.
     */
    String AND = "and";
    String OR = "or";
    String NOTIFICATION_EXTERNAL_ACTION_PRE_HOOK = "notification_external_action_pre_hook";
    /**
     * These upper-case keys, like the operation result keys and TIMER_CLEARED_ON_STAGE_EXECUTION
     * further down, equal their constant names.
     */
    String NOTIFICATION_RESULT_MESSAGE="NOTIFICATION_RESULT_MESSAGE";
    String NOTIFICATION_ERROR_CODE="NOTIFICATION_ERROR_CODE";
    String NOTIFICATION_SENT_TO="NOTIFICATION_SENT_TO";
    String NOTIFICATION_SENT_CC="NOTIFICATION_SENT_CC";
    String OVERRIDE_FIELD_UPDATE_VALUES="override_field_update_values";
    String FOR="for";
    String ALLOWED_FOR="allowed_for";
    /**
     * Four value-change modes for field updates: append, remove one, remove all and set.
     */
    String APPEND_VALUE="append_value";
    String REMOVE_VALUE="remove_value";
    String REMOVE_ALL="remove_all";
    String SET_VALUE="set_value";
    String UPDATE_CONFIG="update_config";
    String GROUP_ROLE="group_role";
    /**
     * Stage and timer configuration keys; STAGE, STAGES and STAGE_NUMBER are three separate
     * strings.
     */
    String EXECUTED_STAGES="executed_stages";
    String STAGES="stages";
    String STAGE="stage";
    String TIMER="timer";
    String STAGE_NUMBER="stage_number";
    String TRANSFORM_CRITERIA="transform_criteria";
    String INITIAL_DELAY_CONFIGURATION="initial_delay_configuration";
    String REPEAT_CONFIGURATION="repeat_configuration";
    String TIME_INTERVAL="time_interval";
    String INITIATION_CRITERIA="initiation_criteria";
    String DURING_RULES="during_rules";
    String AFTER_RULES="after_rules";
    String STAGE_RULE_ORDER="stage_rule_order";
    String IS_CASCADE_RULE_FOR_STAGE="is_cascade_rule_for_stage";
    String ASSOCIATED_TEMPLATES="associated_templates";
    String FOR_ALL_TEMPLATES="for_all_templates";
    String TEMPLATES="templates";
    String API_DETAIL="API_DETAIL";
    String RETURN_OPERATION_RESULTS ="RETURN_OPERATION_RESULTS";
    String RETURN_OPERATION_EXCEPTION ="RETURN_OPERATION_EXCEPTION";
    String FIELD_UPDATE_FAILURES ="FIELD_UPDATE_FAILURES";
    /**
     * The three SLA override keys use mixed-case values that match neither their constant names
     * nor the snake-case style around them.
     */
    String SLA_OVERRIDE_OP_HOURS = "IS24HourSLA";
    String SLA_OVERRIDE_HOLIDAYS = "ISHolidayEnableSLA";
    String SLA_OVERRIDE_WEEKENDS = "ISWeekendEnableSLA";
    /**
     * Time unit and interval keys. ANYTIME duplicates ANY_TIME above, so either constant matches
     * the same value.
     */
    String DAYS="days";
    String HOURS="hours";
    String MINUTES="minutes";
    String BUSINESS_HOURS="business_hrs";
    String SLA_HOURS="sla_hrs";
    String PENDING_HOURS= "pending_hrs";
    String ANYTIME="anytime";
    String PERCENTAGE="percentage";
    String RELATIVE_FIELD="relative_field";
    String END_AFTER_EXECUTION="end_after_execution";
    String TIMER_NAME="timer_name";
    String TIMER_STAGE_NAME="timer_stage_name";
    String REPEAT_COUNT ="repeat_count";
    String CURRENT_SCHEDULED_TIMER="current_scheduled_timer";
    String IS_TIMER_COMPLETED="is_timer_completed";
    String IS_TIMER_CLEARED="is_timer_cleared";
    String NO_RULE_IN_STAGE="no_rule_in_stage";
    String DURING_RULES_API_RESULT ="during_rules_api_result";
    String ASSOCIATED_WORKFLOWS ="associated_workflows";
    String IS_SIMPLE_TIMER ="is_simple_timer";
    String TIMER_CLEARED_ON_STAGE_EXECUTION ="TIMER_CLEARED_ON_STAGE_EXECUTION";
    String MAX_TEMPLATES_COUNT = "max_templates_count";
    String CLASS_NAME = "class_name";
    String WFNOTIFICATION="wfnotification";
    String TEMPLATE="template";
    /**
     * Each dotted key pairs a rule kind with a part of it, as in note_business_rule with
     * field_update or criteria. Splitting on the dot yields those two pieces.
     */
    String NOTE_BUSINESS_RULE_FIELD_UPDATE = "note_business_rule.field_update";
    String NOTE_BUSINESS_RULE_CRITERIA = "note_business_rule.criteria";
    String NOTE_CUSTOM_TRIGGER_CRITERIA = "note_custom_trigger.criteria";
    String NOTIFICATION_BUSINESS_RULE_CRITERIA = "notification_business_rule.criteria";
    String NOTIFICATION_CUSTOM_TRIGGER_CRITERIA = "notification_custom_trigger.criteria";
    String NOTIFICATION_BUSINESS_RULE_FIELD_UPDATE = "notification_business_rule.field_update";
    String APPROVAL_CUSTOM_TRIGGER_CRITERIA = "approval_custom_trigger.criteria";
    String APPROVAL_LEVEL_CUSTOM_TRIGGER_CRITERIA = "approval_level_custom_trigger.criteria";

}
