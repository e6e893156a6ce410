/*
 * Default event resolution driven by the module's workflow configuration. Events are looked up in
 * the supported-event list of the configuration for the given module and workflow type. The
 * approval and notification subclasses override both methods with fixed rules.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class WorkFlowEventFactory {
    /**
     * Module name used both to fetch the configuration and to match against each event's module
     * list.
     */
    protected final String module;

    public WorkFlowEventFactory(String module)
    {
        this.module = module;
    }

    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings , EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent, Optional<EntityEvent> entityEvent)
    {
        if(WorkFlowConfig.getWorkflowConf(module, workFlowType).isPresent()) {
            WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(module, workFlowType).get();
            List<WorkFlowEvent> workFlowEventList = config.getSupportedWorkflowEvents();
            if (workFlowEventList != null && !workFlowEventList.isEmpty()) {
                Optional<List<WorkFlowEvent>> ret = Optional.ofNullable(workFlowEventList.stream().filter(wfEvent -> {
                    // An event passes only when all of these hold: its convenience name matches,
                    // or none was requested; its internal event name matches, or none was given;
                    // its operation is the same constant; and its module list holds this module or
                    // "$(all_ext_modules)". Names are compared through String.valueOf, so a null
                    // on either side becomes "null".
                    return (convenienceOpName == null || String.valueOf(wfEvent.getConvenienceOperationName()).equals(String.valueOf(convenienceOpName)))
                    && (!entityInternalEvent.isPresent() || String.valueOf(wfEvent.getInternalEventName()).equals(String.valueOf(entityInternalEvent.get().getEntityInternalEventAsString())))
                    && wfEvent.getEntityOperation() == operation && (wfEvent.getModuleInfoForEvent().contains(module) || wfEvent.getModuleInfoForEvent().contains("$(all_ext_modules)"));
                }).collect(Collectors.toList()));
                // An empty filtered list is reported as Optional.empty, never as an empty list.
                return ret.get().isEmpty() ? Optional.empty() : ret;
            }
        }
        return Optional.empty();
    }

    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
        if(WorkFlowConfig.getWorkflowConf(module, workFlowType).isPresent()) {
            WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(module, workFlowType).get();
            List<WorkFlowEvent> workFlowEventList = config.getSupportedWorkflowEvents();
            if (workFlowEventList != null && !workFlowEventList.isEmpty()) {
                // Exact, case-sensitive match on getWorkFlowEventAsString, unlike the subclasses,
                // which upper-case the input; findAny returns one of any duplicates.
                return workFlowEventList.stream().filter(wfEvent -> wfEvent.getWorkFlowEventAsString().equals(workFlowEventStr)).findAny();
            }
        }
        return Optional.empty();
    }

}
