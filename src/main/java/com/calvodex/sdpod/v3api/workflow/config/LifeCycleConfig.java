/*
 * Reads a workflow's JSON settings for its two phases, before and after the database write, into
 * sets of allowed criteria types and action types, and loads a dispatcher class by reflection for
 * each action and each external-action return operation. initWorkFlowConfig fills these fields on
 * the config it is given, and validateWorkFlowConfig must run after it, because it checks the
 * filled sets and maps and gathers every problem into one WorkFlowException. At run time the
 * lookup methods choose the pre-DB or post-DB map from the invocation type. The field getters
 * resolve the stored field names against the entity named by module.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phase-split configuration: each phase has its own criteria set, action set, action-dispatcher
 * map and return-operation map, and the invocation type decides which phase a lookup reads.
 */
public class LifeCycleConfig extends WorkFlowConfig {

    /**
     * The pre-DB set and dispatcher map stay null until initWorkFlowConfig finds the matching JSON
     * array, and validation reports them as missing while they are null.
     */
    protected Set<CriteriaType> preDBSupportedCriteriaType;
    protected Set<ActionType> preDBSupportedActions;
    /**
     * Built in the same step as preDBSupportedActions, so it is non-null exactly when that set is,
     * which the size check in validation relies on.
     */
    protected ConcurrentHashMap<ActionType, Class<ActionDispatcher>> preDBActionDispatchersMap;
    /**
     * Starts as an empty map so the return-operation lookups get an empty result rather than null
     * when the JSON omits this key; initWorkFlowConfig replaces it only when the array is present.
     */
    protected ConcurrentHashMap<WorkFlowConfig.ExternalActionReturnOperationType, Class<ActionDispatcher>> preDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();


    protected Set<CriteriaType> postDBSupportedCriteriaType;
    protected Set<ActionType> postDBSupportedActions;
    protected ConcurrentHashMap<ActionType, Class<ActionDispatcher>> postDBActionDispatchersMap;
    protected ConcurrentHashMap<WorkFlowConfig.ExternalActionReturnOperationType, Class<ActionDispatcher>> postDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();
    /**
     * Each lifecycle field is held as a name plus a resolved Field; the getters below refill the
     * Field from the name.
     */
    protected String associated_lifecycle_field_name;
    protected Field associated_lifecycle_field;

    protected String current_transition_id_field_name;
    protected Field current_transition_id_field;

    protected String node_entity_field_name;
    protected Field node_entity_field;

    @Override
    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, final WorkFlowType workFlowType) throws Exception {

        // Any config that is not a LifeCycleConfig, including null, is left untouched without an
        // error.
        if (workflowConfig == null || !(workflowConfig instanceof LifeCycleConfig)) {
            return;
        }

        LifeCycleConfig ruleConfigObj = (LifeCycleConfig) workflowConfig;
        // workFlowType is assigned after copyFromJSON, so the argument replaces whatever the copy
        // left in that field.
        ruleConfigObj.copyFromJSON(ruleConfigObj, ruleConfigJSON);
        ruleConfigObj.workFlowType = workFlowType;

        JSONArray supportedCritType = null;
        // optJSONArray gives null when the value is not an array, so a key holding a non-array
        // value is treated the same as a missing key.
        if (ruleConfigJSON.has("pre_db_supported_criteria_type")) {
            supportedCritType = ruleConfigJSON.optJSONArray("pre_db_supported_criteria_type");
        }

        if (supportedCritType != null) {
            ruleConfigObj.preDBSupportedCriteriaType = new HashSet<>();
            for (int i = 0; i < supportedCritType.length(); i++) {
                // Entries go into a HashSet, so a criteria type listed twice counts once.
                ruleConfigObj.preDBSupportedCriteriaType.add(CriteriaType.getValueForString(supportedCritType.optString(i)));
            }
        }
        JSONArray supportedActions = null;

        if (ruleConfigJSON.has("pre_db_supported_actions")) {
            supportedActions = ruleConfigJSON.optJSONArray("pre_db_supported_actions");
        }
        if (supportedActions != null) {
            ruleConfigObj.preDBSupportedActions = new HashSet<>();
            ruleConfigObj.preDBActionDispatchersMap = new ConcurrentHashMap<>();
            for (int i = 0; i < supportedActions.length(); i++) {
                JSONObject actionJSON = supportedActions.optJSONObject(i);
                // org.json's optString returns an empty string for a missing key, so an entry
                // without a dispatcher still adds its action to the set but not to the map.
                ActionType actionType = ActionType.getValueForString(actionJSON.optString("action_type"));
                if (actionType != null) {
                    ruleConfigObj.preDBSupportedActions.add(actionType);

                    String dispatcherClass = actionJSON.optString("dispatcher");
                    if (dispatcherClass != null && !dispatcherClass.isEmpty()) {
                        // Class.forName throws for an unknown class name, and the exception leaves
                        // initWorkFlowConfig partly filled. Example: one entry with a dispatcher
                        // and one without gives a set of 2 and a map of 1, which validation
                        // rejects.
                        ruleConfigObj.preDBActionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                    }
                }
            }
        }
        JSONArray supportedExternalActionReturnOperations = null;

        if (ruleConfigJSON.has("pre_db_supported_external_action_return_operation")) {
            supportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("pre_db_supported_external_action_return_operation");
        }
        if (supportedExternalActionReturnOperations != null) {
            // Entries with a blank or unknown action_type or a blank dispatcher are skipped
            // silently, and validation does not check this map.
            ruleConfigObj.preDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();
            for (int i = 0; i < supportedExternalActionReturnOperations.length(); i++) {
                JSONObject actionJSON = supportedExternalActionReturnOperations.optJSONObject(i);
                String actionTypeStr = actionJSON.optString("action_type");
                if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                    WorkFlowConfig.ExternalActionReturnOperationType actionType = WorkFlowConfig.ExternalActionReturnOperationType.getValueForString(actionTypeStr);
                    String actionDispatcher = actionJSON.optString("dispatcher");

                    if (actionType != null && actionDispatcher != null && !actionDispatcher.isEmpty()) {
                        ruleConfigObj.preDBSupportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                    }
                }
            }
        }

        // The post-DB block repeats the pre-DB steps with post_db keys and fills the post-DB
        // fields.
        JSONArray postDBSupportedCritType = null;
        if (ruleConfigJSON.has("post_db_supported_criteria_type")) {
            postDBSupportedCritType = ruleConfigJSON.optJSONArray("post_db_supported_criteria_type");
        }

        if (postDBSupportedCritType != null) {
            ruleConfigObj.postDBSupportedCriteriaType = new HashSet<>();
            for (int i = 0; i < postDBSupportedCritType.length(); i++) {
                ruleConfigObj.postDBSupportedCriteriaType.add(CriteriaType.getValueForString(postDBSupportedCritType.optString(i)));
            }
        }

        JSONArray postDBSupportedActions = null;
        if (ruleConfigJSON.has("post_db_supported_actions")) {
            postDBSupportedActions = ruleConfigJSON.optJSONArray("post_db_supported_actions");
        }
        if (postDBSupportedActions != null) {
            ruleConfigObj.postDBSupportedActions = new HashSet<>();
            ruleConfigObj.postDBActionDispatchersMap = new ConcurrentHashMap<>();
            for (int i = 0; i < postDBSupportedActions.length(); i++) {
                JSONObject actionJSON = postDBSupportedActions.optJSONObject(i);
                ActionType actionType = ActionType.getValueForString(actionJSON.optString("action_type"));
                if (actionType != null) {
                    ruleConfigObj.postDBSupportedActions.add(actionType);

                    String dispatcherClass = actionJSON.optString("dispatcher");
                    if (dispatcherClass != null && !dispatcherClass.isEmpty()) {
                        ruleConfigObj.postDBActionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                    }
                }
            }
        }

        JSONArray postDBSupportedExternalActionReturnOperations = null;
        if (ruleConfigJSON.has("post_db_supported_external_action_return_operation")) {
            postDBSupportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("post_db_supported_external_action_return_operation");
        }
        if (postDBSupportedExternalActionReturnOperations != null) {
            ruleConfigObj.postDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();
            for (int i = 0; i < postDBSupportedExternalActionReturnOperations.length(); i++) {
                JSONObject actionJSON = postDBSupportedExternalActionReturnOperations.optJSONObject(i);
                String actionTypeStr = actionJSON.optString("action_type");
                if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                    WorkFlowConfig.ExternalActionReturnOperationType actionType = WorkFlowConfig.ExternalActionReturnOperationType.getValueForString(actionTypeStr);
                    String actionDispatcher = actionJSON.optString("dispatcher");

                    if (actionType != null && actionDispatcher != null && !actionDispatcher.isEmpty()) {
                        ruleConfigObj.postDBSupportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                    }
                }
            }
        }
    }

    @Override
    protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, final WorkFlowType workFlowType) throws Exception {
        // The parent's checks run first, and anything they throw stops these checks from running.
        super.validateWorkFlowConfig(workFlowConfig, workFlowType);

        // The cast has no instanceof guard, so a config of another type fails here with
        // ClassCastException.
        LifeCycleConfig ruleConfig = (LifeCycleConfig) workFlowConfig;

        // Problems are collected rather than thrown one at a time, so a single exception lists
        // every misconfigured key for both phases.
        StringBuilder errorMessage = new StringBuilder();
        if (ruleConfig.preDBSupportedActions == null || ruleConfig.preDBSupportedActions.isEmpty()) {
            errorMessage.append("pre_db_supported_actions value is not configured in workflow conf. WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        if (ruleConfig.preDBSupportedCriteriaType == null || ruleConfig.preDBSupportedCriteriaType.isEmpty()) {
            errorMessage.append("pre_db_supported_criteria_type is not configured properly in workflow conf. WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }

        // The dispatcher map only exists when the supported actions were configured
        if (ruleConfig.preDBSupportedActions != null && ruleConfig.preDBActionDispatchersMap.keySet().size() != ruleConfig.preDBSupportedActions.size()) {
            // Map keys are always a subset of the action set, so equal sizes mean every action has
            // a dispatcher. Three actions with two dispatchers fail because 2 != 3.
            errorMessage.append("pre_db_supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module)
                .append(". Supported Actions : ").append(ruleConfig.preDBSupportedActions).append(".Dispatcher class :").append(ruleConfig.preDBActionDispatchersMap);
        }

        if (ruleConfig.postDBSupportedActions == null || ruleConfig.postDBSupportedActions.isEmpty()) {
            errorMessage.append("post_db_supported_actions value is not configured in workflow conf. WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        if (ruleConfig.postDBSupportedCriteriaType == null || ruleConfig.postDBSupportedCriteriaType.isEmpty()) {
            errorMessage.append("post_db_supported_criteria_type is not configured properly in workflow conf. WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }

        // Same dispatcher-coverage rule as for the pre-DB phase; the null check on the action set
        // keeps the map lookup from running when neither was built.
        if (ruleConfig.postDBSupportedActions != null && ruleConfig.postDBActionDispatchersMap.keySet().size() != ruleConfig.postDBSupportedActions.size()) {
            errorMessage.append("post_db_supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module)
                .append(". Supported Actions : ").append(ruleConfig.postDBSupportedActions).append(".Dispatcher class :").append(ruleConfig.postDBActionDispatchersMap);
        }

        // An empty builder means every check passed, so no exception is thrown.
        if (!errorMessage.toString().isEmpty()) {
            throw new WorkFlowException(errorMessage.toString());
        }

    }

    @Override
    public Class<ActionDispatcher> getActionDispatcherClass(final WorkFlowConfig.ActionType actionType, final WorkFlowInvocationType invocationType) {
        // AUTHORIZATION uses the pre-DB dispatchers, and every other invocation type, including
        // null, falls through to the post-DB map.
        if (invocationType == WorkFlowInvocationType.PRE_DB || invocationType == WorkFlowInvocationType.AUTHORIZATION) {
            return preDBActionDispatchersMap.get(actionType);
        } else {
            return postDBActionDispatchersMap.get(actionType);
        }
    }

    @Override
    public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(final WorkFlowConfig.ExternalActionReturnOperationType scriptActionType, final WorkFlowInvocationType invocationType) {
        // Only PRE_DB reads the pre-DB map here, so AUTHORIZATION resolves return operations from
        // the post-DB map, unlike getActionDispatcherClass.
        if (invocationType == WorkFlowInvocationType.PRE_DB) {
            return preDBSupportedExternalActionReturnOperation.get(scriptActionType);
        } else {
            return postDBSupportedExternalActionReturnOperation.get(scriptActionType);
        }
    }

    @Override
    public Set<WorkFlowConfig.ExternalActionReturnOperationType> getSupportedExternalReturnOperations(final WorkFlowInvocationType invocationType) {
        if (invocationType == WorkFlowInvocationType.PRE_DB) {
            // ConcurrentHashMap.keySet returns a live view backed by the map, so callers see later
            // changes to the map.
            return preDBSupportedExternalActionReturnOperation.keySet();
        } else {
            return postDBSupportedExternalActionReturnOperation.keySet();
        }
    }

    /**
     * When a name is set, the field is looked up again on every call and the stored Field is
     * overwritten; the stored value is returned as it is only when the name is null.
     */
    public Field getAssociatedLifeCycle_field() {
        if (associated_lifecycle_field_name != null) {
            associated_lifecycle_field = EntityFields.getFieldByName(Entity.getByName(module), associated_lifecycle_field_name);
        }
        return associated_lifecycle_field;
    }

    /**
     * Resolved the same way as the associated lifecycle field: the entity comes from module and
     * the field from the stored name.
     */
    public Field getCurrentTransitionID_field() {
        if (current_transition_id_field_name != null) {
            current_transition_id_field = EntityFields.getFieldByName(Entity.getByName(module), current_transition_id_field_name);
        }
        return current_transition_id_field;
    }

    /**
     * Same resolution rule again; with a null name the getter returns whatever Field was stored
     * earlier, which may be null.
     */
    public Field getNodeEntity_field() {
        if (node_entity_field_name != null) {
            node_entity_field = EntityFields.getFieldByName(Entity.getByName(module), node_entity_field_name);
        }
        return node_entity_field;
    }
}
