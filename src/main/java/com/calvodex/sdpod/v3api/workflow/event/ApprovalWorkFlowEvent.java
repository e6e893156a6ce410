/*
 * Defines the approval workflow events, each bound to the entity operation (add, update or delete)
 * it can fire on. ApprovalWorkFlowEventFactory chooses among them, and the base factory matches
 * them by operation and module list.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

/**
 * This class encapsulates different WorkFlow events defined for the Approval entity operations
 */
public enum ApprovalWorkFlowEvent implements WorkFlowEvent {

    CREATED(EntityOperation.ADD),
    LEVEL_APPROVED(EntityOperation.UPDATE),
    LEVEL_REJECTED(EntityOperation.UPDATE),
    APPROVAL_APPROVED(EntityOperation.UPDATE),
    APPROVAL_REJECTED(EntityOperation.UPDATE),
    APPROVAL_SENT(EntityOperation.UPDATE),
    EDITED(EntityOperation.UPDATE),
    DELETED(EntityOperation.DELETE);

    /**
     * Set once by a constructor and read by getEntityOperation, which the base factory compares
     * with == against the requested operation.
     */
    private EntityOperation entityOperation = null;
    private String convienceOperation = null;

    ApprovalWorkFlowEvent(EntityOperation entityOperation) {
        this.entityOperation = entityOperation;
    }

    ApprovalWorkFlowEvent(EntityOperation entityOperation, String convienceOperation) {
        this.entityOperation = entityOperation;
        this.convienceOperation = convienceOperation;
    }

    @Override
    public Stack<String> getModuleInfoForEvent() {
        // Builds a new stack on each call holding "notification" and "request_notification"; the
        // base factory keeps an event only if this list contains its module or
        // "$(all_ext_modules)".
        Stack<String> stack = new Stack<String>() {{
            push("notification");
            push("request_notification");
        }};
        return stack;
    }

    /**
     * Upper-cases the input before valueOf, so "level_approved" gives LEVEL_APPROVED; a null or
     * unknown name is caught here and yields null instead of an exception.
     */
    public static WorkFlowEvent getValueForString(String value) {
        try {
            return valueOf(value.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getWorkFlowEventAsString() {
        return this.toString();
    }

    public EntityOperation getEntityOperation() {
        return this.entityOperation;
    }

    @Override
    public String getConvenienceOperationName() {
        // Returns null for every constant; the base factory turns it into the string "null" with
        // String.valueOf before comparing.
        return null;
    }
}
