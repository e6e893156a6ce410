/*
 * Decides which notification workflow event a notification add or delete fires. It first reads the
 * per-request transient notification state and a thread-local move marker, and emits nothing while
 * a request merge or move is in progress. Otherwise an add maps by the notification's type string,
 * and every delete maps to DELETED. Event names map back to events through
 * NotificationWorkFlowEvent.getValueForString.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class NotificationWorkFlowEventFactory extends WorkFlowEventFactory {

    public NotificationWorkFlowEventFactory(String module)
    {
        super(module);
    }
    @Override
    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent, Optional<EntityEvent> entityEvent)
    {
        List<WorkFlowEvent> workFlowEvents = null;
        // Read from the current API request; both the merge flag and the system-mail skip flag
        // come from this object.
        NotificationTransientObject notificationTransientObject = NotificationV3APIUtil.getNotificationTransientObject(APIContext.getAPIRequest());
        // Any non-null from_move value counts as a move, whatever it holds.
        Boolean fromMove = MDHThreadLocal.getAdditionalInfo("from_move") != null ? Boolean.TRUE : Boolean.FALSE;
        // Merges and moves suppress every event, including DELETED, so the method returns empty.
        if(!notificationTransientObject.getIsFromMergeRequest() && !fromMove)
        {
            switch (operation) {
                case ADD:
                    // The cast assumes that type, when present, is a String.
                    String type = (String) bindings.getNewEntityObject().get("type");
                    // A missing type leaves the list null, and a type that matches no case also
                    // returns empty.
                    if(type != null) {
                        switch (type) {
                            case "conversation":
                                workFlowEvents = new ArrayList<>();
                                workFlowEvents.add(NotificationWorkFlowEvent.SENT_BY_USER);
                                break;
                            case "forward":
                                workFlowEvents = new ArrayList<>();
                                workFlowEvents.add(NotificationWorkFlowEvent.FORWARD);
                                break;
                            // Five technician-driven types share SENT_BY_TECH; for example, type
                            // "resend" gives [SENT_BY_TECH].
                            case "reply":
                            case "resend":
                            case "email_technician":
                            case "sms_technician":
                            case "recommend_template":
                                workFlowEvents = new ArrayList<>();
                                workFlowEvents.add(NotificationWorkFlowEvent.SENT_BY_TECH);
                                break;
                            case "system_notification":
                                // A system mail can opt out of rule execution through the
                                // transient object, in which case no event is produced.
                                if (!notificationTransientObject.getSkipRuleExecutionForSystemMail()) {
                                    workFlowEvents = new ArrayList<>();
                                    workFlowEvents.add(NotificationWorkFlowEvent.SYSTEM_NOTIFICATION);
                                }
                                break;
                        }
                    }
                    break;
                case DELETE:
                    workFlowEvents = new ArrayList<>();
                    workFlowEvents.add(NotificationWorkFlowEvent.DELETED);
                    break;
            }
        }
        // UPDATE has no case, so an update always gives Optional.empty.
        return Optional.ofNullable(workFlowEvents);
    }

    @Override
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType)
    {
        try
        {
            // Unknown names already come back as null from getValueForString, which ofNullable
            // turns into empty.
            return Optional.ofNullable(NotificationWorkFlowEvent.getValueForString(workFlowEventStr));
        }
        catch(IllegalArgumentException e)
        {
            return Optional.empty();
        }
    }
}
