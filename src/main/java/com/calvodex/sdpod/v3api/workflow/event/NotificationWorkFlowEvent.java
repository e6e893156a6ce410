/*
 * Lists the notification workflow events, each tied to the entity operation that can fire it:
 * DELETED to delete, and the others to add. NotificationWorkFlowEventFactory chooses among them by
 * notification type, and the base factory filters them by operation, convenience name and module
 * list.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

public enum NotificationWorkFlowEvent implements WorkFlowEvent {

    DELETED(EntityOperation.DELETE),
    FORWARD(EntityOperation.ADD),
    SENT_BY_USER(EntityOperation.ADD),
    SENT_BY_TECH(EntityOperation.ADD),
    SYSTEM_NOTIFICATION(EntityOperation.ADD);

    private EntityOperation entityOperation = null;
    /**
     * Each constant here uses the one-argument constructor, so this field stays null and
     * getConvenienceOperationName returns null.
     */
    private String convenienceOperationName = null;
    NotificationWorkFlowEvent(EntityOperation entityOperation){
        this.entityOperation = entityOperation;
    }
    NotificationWorkFlowEvent(EntityOperation entityOperation,String convenienceOperationName){
        this.entityOperation = entityOperation;
        this.convenienceOperationName = convenienceOperationName;
    }

    /**
     * Looks up the constant by name, ignoring case; null or unknown input prints the stack trace
     * and returns null.
     */
    public static WorkFlowEvent getValueForString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	@Override
	public Stack<String> getModuleInfoForEvent()
	{
		// Creates a new stack on each call with "notification" and "request_notification"; the
		// base factory needs the module name or "$(all_ext_modules)" in this list.
		Stack<String> stack = new Stack<String>()
                            {{
                            push("notification");
			                push("request_notification");
                            }};
		return stack;
	}
    public String getWorkFlowEventAsString()
    {
        return this.toString();
    }

    public EntityOperation getEntityOperation()
    {
        return this.entityOperation;
    }

    @Override
    public String getConvenienceOperationName()
    {
        return this.convenienceOperationName;
    }
}
