/*
 * Chooses which approval workflow events an entity add, update or delete fires, using the old and
 * new status ids and whether the entity descends from the approval_level entity. An update always
 * yields EDITED and may add one status event. A delete yields DELETED only for a non-level entity
 * that is marked as deleted outside a sub-request. Event names are mapped back to events through
 * ApprovalWorkFlowEvent.getValueForString, not through workflow configuration.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalWorkFlowEventFactory extends WorkFlowEventFactory {
    protected static final Logger LOGGER = Logger.getLogger(ApprovalWorkFlowEventFactory.class.getName());
    public ApprovalWorkFlowEventFactory(String module) {
        super(module);
    }
    @Override
    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent, Optional<EntityEvent> entityEvent)
    {
        List<WorkFlowEvent> workFlowEvents = null;
        // Computed once up front: level entities get LEVEL_* events on update and never get
        // DELETED.
        Boolean isEntityApprovalLevel = bindings.getEntity().isDescendantOf(Entity.getByName("approval_level"));
        switch (operation) {
            case ADD:
                workFlowEvents = new ArrayList<>();
                workFlowEvents.add(ApprovalWorkFlowEvent.CREATED);
                break;
            case UPDATE:
                // EDITED comes first for every update, even when the status is unchanged.
                workFlowEvents = new ArrayList<>();
                workFlowEvents.add(ApprovalWorkFlowEvent.EDITED);
                // Both the old and new objects must carry a status object with an id; the ids are
                // compared as boxed Long values with equals.
                Long newApprovalStatus = bindings.getNewEntityObject().optJSONObject("status").getLong("id");
                Long oldApprovalStatus = bindings.getOldEntityObject().optJSONObject("status").getLong("id");
                Boolean isStatusChanged = ! newApprovalStatus.equals(oldApprovalStatus) ;
                Boolean isRejected = newApprovalStatus.equals(MultiLevelApprovalUtil.denied) ;
                Boolean isApproved = newApprovalStatus.equals(MultiLevelApprovalUtil.approved) ;
                Boolean isPendingApproval = newApprovalStatus.equals(MultiLevelApprovalUtil.pending);
                // Level entities stop at this branch. A level whose status moves to approved gives
                // [EDITED, LEVEL_APPROVED], while one moving to pending gives only EDITED, because
                // the else-if chain below is not reached.
                if(isStatusChanged && isEntityApprovalLevel){
                    if(isApproved){
                        workFlowEvents.add(ApprovalWorkFlowEvent.LEVEL_APPROVED);
                    }
                    else if(isRejected){
                        workFlowEvents.add(ApprovalWorkFlowEvent.LEVEL_REJECTED);
                    }
                }
                else if(isStatusChanged && isApproved) {
                    workFlowEvents.add(ApprovalWorkFlowEvent.APPROVAL_APPROVED);
                }
                else if(isStatusChanged && isRejected) {
                    workFlowEvents.add(ApprovalWorkFlowEvent.APPROVAL_REJECTED);
                }
                else if(isStatusChanged && isPendingApproval && WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.equals(workFlowType)) {
                    workFlowEvents.add(ApprovalWorkFlowEvent.APPROVAL_SENT);
                }
            break;
            case DELETE:
                // Requires an entity event of type MARKED_AS_DELETED whose request is not a
                // sub-request; otherwise the list stays null.
                if(!isEntityApprovalLevel && entityEvent.isPresent() && entityEvent.get().getType().equals(EventType.MARKED_AS_DELETED) && (!entityEvent.isPresent() || !entityEvent.get().request.isSubRequest())) {
                    workFlowEvents = new ArrayList<>();
                    workFlowEvents.add(ApprovalWorkFlowEvent.DELETED);
                }
                break;
        }
        // A null list, for example a delete that failed the checks above, becomes Optional.empty.
        return Optional.ofNullable(workFlowEvents);
    }
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType)
    {
        try {
            // getValueForString already catches bad names and returns null, which ofNullable turns
            // into empty.
            return Optional.ofNullable(ApprovalWorkFlowEvent.getValueForString(workFlowEventStr));
        } catch (IllegalArgumentException iae) {
            LOGGER.log(Level.SEVERE, null, iae);
        }
        return Optional.empty();
    }
}
