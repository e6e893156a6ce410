/*
 * Holds the settings of a timer action within a workflow: the criteria types it accepts, the
 * initial delay types it offers, the task class that runs scheduled timers, and the names of two
 * rule workflows. initActionConfig copies the JSON into the object and builds the criteria sets
 * and delay types. validateActionConfig then requires at least one delay type and two workflow
 * names that resolve to a WorkFlowType. Lookups for dispatchers, return operations and the rule
 * entity go to the during-rules config for PRE_DB and to the after-rules config for POST_DB, both
 * fetched from WorkFlowConfig by module on each call.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerActionConfig extends WorkFlowConfig.ActionConfig {

    protected static ConcurrentHashMap<String, WorkFlowConfig> timerConfigMap = new ConcurrentHashMap<>();


    /**
     * Both criteria sets have no initial value, so each stays null unless the JSON carries its
     * key.
     */
    protected Set<WorkFlowConfig.CriteriaType> supportedBaseCriteriaType;
    protected Set<WorkFlowConfig.CriteriaType> supportedCriteriaType;
    protected String entity_to_timer_schedule_table, timer_schedule_task_class_name;
    protected String entity_to_template_map_table;
    /**
     * Class cached by the first successful call to getTimerScheduleTaskClass.
     */
    protected Class timer_schedule_task_class;
    protected JSONObject stage_config;

    /**
     * Both default to true, and no code in this class changes them.
     */
    protected Boolean is_repeat_config_needed = true, is_business_hours_config_needed = true;
    /**
     * Defaults to an empty list, which fails validation unless initial_delay_types fills it.
     */
    protected ArrayList<TimerActionDispatcher.TimerInitialDelayType> initialDelayTypes = new ArrayList<>();

    /**
     * Names of WorkFlowType values. Validation checks that they resolve, and each lookup below
     * resolves them again.
     */
    protected String during_rules_workflow_name, after_rules_workflow_name;

    @Override
    protected void initActionConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowConfig.ActionType actionType) throws Exception {
        // Any other config type is ignored silently.
        if(workflowConfig == null || !(workflowConfig instanceof TimerActionConfig)){
            return;
        }

        TimerActionConfig timerConfigObj = (TimerActionConfig)workflowConfig;
        timerConfigObj.copyFromJSON(timerConfigObj, ruleConfigJSON);

        timerConfigObj.actionType = actionType;

        if(ruleConfigJSON.has("supported_base_criteria_type")) {
            timerConfigObj.supportedBaseCriteriaType = new HashSet<>();
            // getJSONArray throws if the key holds a non-array value. Each element is turned into
            // text before the lookup.
            ruleConfigJSON.getJSONArray("supported_base_criteria_type").forEach(baseCritStr -> {
                timerConfigObj.supportedBaseCriteriaType.add(WorkFlowConfig.CriteriaType.getValueForString(baseCritStr.toString()));
            });
        }
        if(ruleConfigJSON.has("supported_criteria_type")) {
            timerConfigObj.supportedCriteriaType = new HashSet<>();
            ruleConfigJSON.getJSONArray("supported_criteria_type").forEach(critStr -> {
                timerConfigObj.supportedCriteriaType.add(WorkFlowConfig.CriteriaType.getValueForString(critStr.toString()));
            });
        }

        initStageConfig(ruleConfigJSON, timerConfigObj);
    }

    public void initStageConfig(JSONObject ruleConfigJSON, TimerActionConfig timerConfigObj) {

        JSONArray initialDelayTypeArr = ruleConfigJSON.optJSONArray("initial_delay_types");

        // When the key is missing or not an array, the existing list is kept. Otherwise the list
        // is rebuilt and names matching no TimerInitialDelayType are dropped, so an array of two
        // names where only one resolves gives a one-element list.
        if (initialDelayTypeArr != null) {
            timerConfigObj.initialDelayTypes = new ArrayList<>();
            for (Object type : initialDelayTypeArr) {
                TimerActionDispatcher.TimerInitialDelayType delayType = TimerActionDispatcher.TimerInitialDelayType.getValueForString(type.toString());
                if (delayType != null) {
                    timerConfigObj.initialDelayTypes.add(delayType);
                }
            }
        }
    }

    @Override
    protected void validateActionConfig(WorkFlowConfig workFlowConfig, WorkFlowConfig.ActionType actionType) throws Exception {
        TimerActionConfig timerActionConf = (TimerActionConfig) workFlowConfig;
        StringBuilder errorMessage = new StringBuilder();
        if (timerActionConf.initialDelayTypes == null || timerActionConf.initialDelayTypes.isEmpty()) {
            errorMessage.append("initialDelayTypes value is not configured in workflow conf. ActionType : " + actionType + ". Module : " + workFlowConfig.module + ". ");
        }
        // A name fails if it is null, empty, or matches no WorkFlowType; the after-rules name
        // below is checked the same way.
        if (timerActionConf.during_rules_workflow_name == null || timerActionConf.during_rules_workflow_name.isEmpty() || WorkFlowConfig.WorkFlowType.getValueForString(timerActionConf.during_rules_workflow_name) == null) {
            errorMessage.append("during_rules_workflow_name is not configured properly in workflow conf. ActionType : " + actionType + ". Module : " + workFlowConfig.module + ". ");
        }
        if (timerActionConf.after_rules_workflow_name == null || timerActionConf.after_rules_workflow_name.isEmpty() || WorkFlowConfig.WorkFlowType.getValueForString(timerActionConf.after_rules_workflow_name) == null) {
            errorMessage.append("after_rules_workflow_name is not configured properly in workflow conf. ActionType : " + actionType + ". Module : " + workFlowConfig.module + ". ");
        }

        // All problems found above go into one WorkFlowException.
        if (!errorMessage.toString().isEmpty()) {
            throw new WorkFlowException(errorMessage.toString());
        }

    }

    public Class getTimerScheduleTaskClass() throws ClassNotFoundException {
        // Loads the class once and keeps it, falling back to the TimerScheduleTask class named
        // below when no name is configured. A class that cannot be found throws
        // ClassNotFoundException and leaves the cache empty for the next try.
        if (timer_schedule_task_class == null) {
            if (timer_schedule_task_class_name != null && !timer_schedule_task_class_name.isEmpty()) {
                timer_schedule_task_class = Class.forName(timer_schedule_task_class_name);
            } else {
                timer_schedule_task_class = Class.forName("com.calvodex.sdpod.v3api.workflow.timer.TimerScheduleTask");
            }
        }
        return timer_schedule_task_class;
    }

    public String getTimerScheduleMappingTable() {
        return entity_to_timer_schedule_table;
    }

    public String getTemplateMappingTable() {
        return entity_to_template_map_table;
    }

    public ArrayList<TimerActionDispatcher.TimerInitialDelayType> getInitialDelayTypes() {
        return initialDelayTypes;
    }

    public Boolean isRepeatConfigNeeded() {
        return is_repeat_config_needed;
    }

    public Boolean isBusinessHoursConfigNeeded() {
        return is_business_hours_config_needed;
    }

    public Optional<WorkFlowConfig> getDuringRulesWorkFlowConfig() {
        // Looked up fresh on each call. An empty Optional means no config exists for this module
        // and type.
        return WorkFlowConfig.getWorkflowConf(module, WorkFlowType.getValueForString(during_rules_workflow_name));
    }

    public Optional<WorkFlowConfig> getAfterRulesWorkFlowConfig() {
        return WorkFlowConfig.getWorkflowConf(module, WorkFlowType.getValueForString(after_rules_workflow_name));
    }

    public WorkFlowType getRulesWorkFlowType(WorkFlowInvocationType flowType) {
        // PRE_DB maps to the during-rules type and POST_DB to the after-rules type, and other
        // invocation types give null. A null flowType throws NullPointerException at the switch.
        switch (flowType) {
            case PRE_DB:
                return WorkFlowType.getValueForString(during_rules_workflow_name);
            case POST_DB:
                return WorkFlowType.getValueForString(after_rules_workflow_name);
        }
        return null;
    }

    @Override
    public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType) {
        // The same routing holds for each delegate below: PRE_DB goes to the during-rules config
        // and POST_DB to the after-rules config. Any other type, or an absent config, yields null.
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getExternalActionReturnOperationDispatcherClass(scriptActionType, invocationType);
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getExternalActionReturnOperationDispatcherClass(scriptActionType, invocationType);
        }
        return null;
    }

    @Override
    public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getSupportedExternalReturnOperations(invocationType);
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getSupportedExternalReturnOperations(invocationType);
        }
        return null;
    }

    public Set<WorkFlowConfig.CriteriaType> getSupportedBaseCriteriaType() {
        return supportedBaseCriteriaType;
    }

    public Set<WorkFlowConfig.CriteriaType> getSupportedCriteriaType() {
        return supportedCriteriaType;
    }

    @Override
    public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getActionDispatcherClass(actionType, invocationType);
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getActionDispatcherClass(actionType, invocationType);
        }
        return null;
    }

    @Override
    public Entity getRuleEntity(WorkFlowInvocationType invocationType) {
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getRuleEntity();
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getRuleEntity();
        }
        // Unlike the other delegates, this falls back to this config's own ruleEntity instead of
        // null.
        return ruleEntity;
    }
}
