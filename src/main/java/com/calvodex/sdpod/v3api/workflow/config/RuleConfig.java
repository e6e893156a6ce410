/*
 * Builds and checks the rule part of a workflow configuration from a JSON object: which workflow
 * events trigger rules, which criteria types and actions a rule may use, and which dispatcher
 * class runs each action or external return operation. initWorkFlowConfig fills a RuleConfig from
 * the JSON, replacing each collection only when its key is present. validateWorkFlowConfig then
 * gathers every missing piece into one WorkFlowException. Event entries become anonymous
 * WorkFlowEvent objects through initSupportedWorkFlowEvents and getDefaultWorkFlowEventObject.
 * After setup, the getters hand callers the internal collections and look up dispatcher classes by
 * key.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleConfig extends WorkFlowConfig {

    /**
     * Filled from supported_criteria_type. It stays an empty set when that key never appears,
     * which validateWorkFlowConfig then reports.
     */
    protected Set<CriteriaType> supportedCriteriaType = new HashSet<CriteriaType>();
    protected Set<ActionType> supportedActions = new HashSet<ActionType>();
    /**
     * Sub-action lists keyed by action type. An action with no sub_action_type entries has no key
     * here, so a lookup for it returns null.
     */
    protected ConcurrentHashMap<ActionType, ArrayList<ActionType.SubActionType>> supportedSubActions = new ConcurrentHashMap<>();
    /**
     * Dispatcher class for each action, loaded by name with Class.forName during init. Validation
     * demands exactly as many entries as there are supported actions.
     */
    protected ConcurrentHashMap<ActionType, Class<ActionDispatcher>> actionDispatchersMap = new ConcurrentHashMap<ActionType, Class<ActionDispatcher>>();
    /**
     * Defaults to false, and no code in this class assigns it. hasOperationalHoursCriteria returns
     * it as is.
     */
    protected Boolean has_operational_hours_criteria = false;
    /**
     * Dispatcher class for each external action return operation. Entries whose JSON lacks an
     * action_type or a dispatcher are never added.
     */
    protected ConcurrentHashMap<ExternalActionReturnOperationType, Class<ActionDispatcher>> supportedExternalActionReturnOperation = new ConcurrentHashMap<ExternalActionReturnOperationType, Class<ActionDispatcher>>();


    /**
     * Remembers the last supported_workflow_events array seen. A later init of the same object
     * from JSON without that key can then rebuild the events from it instead of failing.
     */
    protected JSONArray supportedWorkFlowEventsArray = null;

    @Override
    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowType workFlowType) throws Exception {

        // Anything other than a RuleConfig is left untouched, and no error is raised.
        if(workflowConfig == null || !(workflowConfig instanceof RuleConfig)){
            return;
        }
        RuleConfig ruleConfigObj = (RuleConfig)workflowConfig;

        // The current api_validations is copied before copyFromJSON can overwrite it. This happens
        // only when the incoming JSON brings its own api_validations and a prior value exists; the
        // copy is combined back in at the end.
        JSONObject default_api_validations = null;
        if(ruleConfigJSON.has("api_validations") && ruleConfigObj.api_validations != null) {
            default_api_validations = new JSONObject(ruleConfigObj.api_validations.toString());
        }

        ruleConfigObj.copyFromJSON(ruleConfigObj, ruleConfigJSON);

        ruleConfigObj.workFlowType = workFlowType;

        JSONArray supportedWorkFlowEventJSONArr = null;
        if(ruleConfigJSON.has("supported_workflow_events")) {
            supportedWorkFlowEventJSONArr = ruleConfigJSON.optJSONArray("supported_workflow_events");
        }

        // The event list is rebuilt from scratch on every init, so events from an earlier call
        // never pile up.
        ruleConfigObj.supportedWorkflowEvents = new ArrayList<>();
        if(supportedWorkFlowEventJSONArr != null) {
            ruleConfigObj.supportedWorkFlowEventsArray = supportedWorkFlowEventJSONArr;
            initSupportedWorkFlowEvents(ruleConfigObj, ruleConfigJSON, workFlowType, supportedWorkFlowEventJSONArr);
        } else {
            // With the key absent, the array stored by an earlier init is reused. A first-time
            // init without the key fails here.
            if(ruleConfigObj.supportedWorkFlowEventsArray == null) {
                throw new Exception("supported_workflow_events key is not available in config JSON");
            } else {
                initSupportedWorkFlowEvents(ruleConfigObj, ruleConfigJSON, workFlowType, ruleConfigObj.supportedWorkFlowEventsArray);
            }
        }

        JSONArray supportedCritType = null;
        if(ruleConfigJSON.has("supported_criteria_type")) {
            supportedCritType = ruleConfigJSON.optJSONArray("supported_criteria_type");
        }
        // The criteria set is replaced only when the key holds an array. Otherwise the previous
        // set, possibly empty, is kept.
        if (supportedCritType != null) {
            ruleConfigObj.supportedCriteriaType = new HashSet<CriteriaType>();
            for(int i=0;i<supportedCritType.length();i++){
                ruleConfigObj.supportedCriteriaType.add(CriteriaType.getValueForString(supportedCritType.optString(i)));
            }
        }

        JSONArray supportedActions = null;
        if(ruleConfigJSON.has("supported_actions")) {
            supportedActions = ruleConfigJSON.optJSONArray("supported_actions");
        }
        if (supportedActions != null) {
            // Actions, dispatchers and sub-actions are reset together, so all three collections
            // describe the same JSON array.
            ruleConfigObj.supportedActions = new HashSet<ActionType>();
            ruleConfigObj.actionDispatchersMap = new ConcurrentHashMap<ActionType, Class<ActionDispatcher>>();
            ruleConfigObj.supportedSubActions = new ConcurrentHashMap<>();
            for (int i = 0; i < supportedActions.length(); i++) {
                JSONObject actionJSON = supportedActions.optJSONObject(i);
                ActionType actionType = ActionType.getValueForString(actionJSON.optString("action_type"));
                // Entries whose action_type does not resolve are dropped without error.
                if(actionType != null) {
                    JSONArray supportedSubActions = actionJSON.optJSONArray("sub_action_type");
                    if (supportedSubActions != null && supportedSubActions.length() > 0) {
                        ArrayList<ActionType.SubActionType> subActionTypes = new ArrayList<>();
                        int supportedActionLen = supportedSubActions.length();
                        for(int j = 0; j<supportedActionLen;j++) {
                            ActionType.SubActionType subActionType = ActionType.SubActionType.getValueForString(supportedSubActions.optString(j));
                            subActionTypes.add(subActionType);
                        }

                        ruleConfigObj.supportedSubActions.put(actionType, subActionTypes);
                    } else if(ActionType.SUB_RULES == actionType){ // SUB_RULES without sub action types is skipped
                        continue;
                    }
                    ruleConfigObj.supportedActions.add(actionType);
                    String dispatcherClass = actionJSON.optString("dispatcher");
                    if (dispatcherClass != null && !dispatcherClass.isEmpty()) {
                        // A dispatcher name that cannot be loaded makes Class.forName throw, which
                        // aborts the whole init. An action with an empty dispatcher stays
                        // supported but later fails the size check in validateWorkFlowConfig.
                        ruleConfigObj.actionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                    }
                }
            }
        }

        JSONArray supportedExternalActionReturnOperations = null;
        if(ruleConfigJSON.has("supported_external_action_return_operation")) {
            supportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("supported_external_action_return_operation");
        }

        // Replaced only when the key is present, as with the other collections; entries are added
        // only when both action_type and dispatcher are non-empty.
        if (supportedExternalActionReturnOperations != null) {
            ruleConfigObj.supportedExternalActionReturnOperation = new ConcurrentHashMap<ExternalActionReturnOperationType, Class<ActionDispatcher>>();
            for (int i = 0; i < supportedExternalActionReturnOperations.length(); i++) {
                JSONObject actionJSON = supportedExternalActionReturnOperations.optJSONObject(i);
                String actionTypeStr = actionJSON.optString("action_type");
                if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                    ExternalActionReturnOperationType actionType = ExternalActionReturnOperationType.getValueForString(actionTypeStr);
                    String actionDispatcher = actionJSON.optString("dispatcher");
                    if (actionDispatcher != null && !actionDispatcher.isEmpty()) {
                        ruleConfigObj.supportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                    }
                }
            }
        }

        // Combines the saved prior api_validations with the value just copied from JSON, using
        // JSONUtil.overWriteJSONObject.
        if(default_api_validations != null) {
            api_validations = JSONUtil.getInstance().overWriteJSONObject(api_validations, default_api_validations);
        }
    }

    /**
     * Turns each event entry into a WorkFlowEvent and appends it to
     * ruleConfigObj.supportedWorkflowEvents, which the caller must have set to a list first. An
     * entry missing module_association, name or entity_operation throws WorkFlowException. An
     * entity_operation that names no EntityOperation constant makes valueOf throw
     * IllegalArgumentException.
     */
    protected void initSupportedWorkFlowEvents(RuleConfig ruleConfigObj, JSONObject ruleConfigJSON, WorkFlowType workFlowType, JSONArray supportedWorkFlowEventJSONArr) throws Exception {
        for(int i=0;i<supportedWorkFlowEventJSONArr.length();i++){
            JSONObject workFlowEventJSON = supportedWorkFlowEventJSONArr.optJSONObject(i);
            JSONArray workFlowEventModuleAssociation = workFlowEventJSON.optJSONArray("module_association");
            String eventModule = workFlowEventJSON.optString("name");
            String entity_operation = workFlowEventJSON.optString("entity_operation");
            String convenience_operation_name = null;
            if(workFlowEventJSON.has("convenience_operation_name")) {
                convenience_operation_name = workFlowEventJSON.getString("convenience_operation_name");
            }
            String internal_event_name = null;
            if(workFlowEventJSON.has("internal_event_name")) {
                internal_event_name = workFlowEventJSON.getString("internal_event_name");
            }
            if (workFlowEventModuleAssociation == null ||
                    workFlowEventModuleAssociation.equals(JSONObject.NULL) ||
                    eventModule == null ||
                    eventModule.isEmpty() ||
                    entity_operation == null ||
                    entity_operation.isEmpty()) {
                throw new WorkFlowException("workflow_events array value is not valid in workflow conf. WorkFlowType : " + workFlowType + ". Module : " + ruleConfigObj.module);
            }
            // The JSON value is upper-cased before lookup, so "create" is looked up as "CREATE".
            EntityOperation eventEntityOperation = EntityOperation.valueOf(entity_operation.toUpperCase());
            List<String> supportedEntitiesList = new ArrayList<>();
            // Walks module_association from the end, so the list comes out reversed. It also swaps
            // the "$(module)" placeholder for this config's module when one is set. Example:
            // ["$(module)", "tasks"] with module "changes" yields ["tasks", "changes"].
            for(int k=workFlowEventModuleAssociation.length()-1;k>=0;k--){
                String moduleStr = workFlowEventModuleAssociation.optString(k);
                supportedEntitiesList.add("$(module)".equals(moduleStr) && module != null ? module : moduleStr);
            }

            ruleConfigObj.supportedWorkflowEvents.add(getDefaultWorkFlowEventObject(eventModule, eventEntityOperation, convenience_operation_name, internal_event_name, supportedEntitiesList));
        }
    }

    /**
     * Wraps the parsed event fields in an anonymous WorkFlowEvent whose getters return them. The
     * supportedEntities list is stored as passed rather than copied, and toString gives the event
     * name.
     */
    protected static WorkFlowEvent getDefaultWorkFlowEventObject(String eventModule, EntityOperation eventEntityOperation, String convenienceOpName, String internal_event_name, List<String> supportedEntities) {
        return new WorkFlowEvent() {
            public String workFlowEventModule = eventModule;
            public EntityOperation workFlowEvent_EntityOperation = eventEntityOperation;
            public List<String> moduleInfo = supportedEntities;
            public String convenienceOperationName = convenienceOpName;
            public String internalEventName = internal_event_name;

            @Override
            public String getWorkFlowEventAsString() {
                return workFlowEventModule;
            }

            @Override
            public List<String> getModuleInfoForEvent() {
                return moduleInfo;
            }

            @Override
            public EntityOperation getEntityOperation() {
                return this.workFlowEvent_EntityOperation;
            }

            @Override
            public String toString() {
                return getWorkFlowEventAsString();
            }

            @Override
            public String getConvenienceOperationName() {
                return this.convenienceOperationName;
            }

            @Override
            public String getInternalEventName() {
                return this.internalEventName;
            }
        };

    }

    @Override
    protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, WorkFlowType workFlowType) throws Exception {
        // Base checks run first and may throw before any rule check is made.
        super.validateWorkFlowConfig(workFlowConfig, workFlowType);
        RuleConfig ruleConfig = (RuleConfig)workFlowConfig;
        // Problems are collected into one message, so a single exception reports all of them.
        StringBuilder errorMessage = new StringBuilder();
        // Events may be empty only for CUSTOM_MENU and for workflow types whose name starts with
        // TIMER_STAGE.
        if((ruleConfig.workFlowType != WorkFlowType.CUSTOM_MENU && !ruleConfig.workFlowType.name().startsWith("TIMER_STAGE")) && (ruleConfig.supportedWorkflowEvents == null || ruleConfig.supportedWorkflowEvents.isEmpty())) {
            errorMessage.append("supported_workflow_events value is not valid in workflow conf. WorkFlowType : " + workFlowType + ". Module : " + workFlowConfig.module + ". ");
        }
        if(ruleConfig.supportedActions == null || ruleConfig.supportedActions.isEmpty()) {
            errorMessage.append("supported_actions value is not configured in workflow conf. WorkFlowType : " + workFlowType + ". Module : " + workFlowConfig.module + ". ");
        }

        if(ruleConfig.supportedCriteriaType == null || ruleConfig.supportedCriteriaType.isEmpty()){
            errorMessage.append("supported_criteria_type is not configured properly in workflow conf. WorkFlowType : " + workFlowType + ". Module : " + workFlowConfig.module + ". ");
        }

        // Compares counts only, so each supported action must have a dispatcher. With actions A
        // and B but a dispatcher only for A, the sizes 1 and 2 differ and the message lists both
        // the actions and the map.
        if(ruleConfig.actionDispatchersMap.keySet().size()!=ruleConfig.supportedActions.size()) {
            errorMessage.append("supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : " + workFlowType + ". Module : " + workFlowConfig.module + ". " + "Supported Actions : " + ruleConfig.supportedActions + ".Dispatcher class :" + ruleConfig.actionDispatchersMap);
        }

        if(!errorMessage.toString().isEmpty()) {
            throw new WorkFlowException(errorMessage.toString());
        }
    }

    @Override
    public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
        // The invocation type is ignored here; an action with no dispatcher gives null.
        return actionDispatchersMap.get(actionType);
    }

    @Override
    public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType) {
        return supportedExternalActionReturnOperation.get(scriptActionType);
    }

    @Override
    public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        // Returns the map's key set view, not a copy, so removing a key through it removes that
        // mapping.
        return supportedExternalActionReturnOperation.keySet();
    }

    public Boolean hasOperationalHoursCriteria() {
        return has_operational_hours_criteria;
    }


    /**
     * Hands out the internal set itself, so changes made by the caller alter this config.
     */
    public HashSet<ActionType> getSupportedActions() {
        return (HashSet<ActionType>) supportedActions;
    }

    public ConcurrentHashMap<ActionType, ArrayList<ActionType.SubActionType>> getSupportedSubActions() {
        return supportedSubActions;
    }

    /**
     * Also returns the internal set rather than a copy.
     */
    public HashSet<CriteriaType> getSupportedCriteriaTypes() {
        return (HashSet<CriteriaType>) supportedCriteriaType;
    }
}
