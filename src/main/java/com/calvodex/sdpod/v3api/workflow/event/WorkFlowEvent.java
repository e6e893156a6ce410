/*
 * Contract shared by the per-module workflow event enums. Each event reports its name, the entity
 * operation it belongs to, the modules it applies to, and optional convenience and internal event
 * names, and it can serialise itself to JSON.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * Operation indicating the operation type to event mapping
 */
public interface WorkFlowEvent {
    /**
     * Null by default; when an internal event is supplied, the base factory compares this value as
     * the string "null".
     */
    default public String getInternalEventName() {
        return null;
    }
    List<String> getModuleInfoForEvent();
    public String getWorkFlowEventAsString();
    public EntityOperation getEntityOperation();
    public String getConvenienceOperationName();

    public default JSONObject toJSONObject()
    {
        // Passes a callback so each field goes back through convertClassFieldToJSON, which lets an
        // implementation override per-field output.
        return JSONUtil.getInstance().toJSONObject(this, (outputJSON, objectClass, field) -> this.convertClassFieldToJSON(outputJSON, objectClass, field));
    }

    default public void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field)
    {
        JSONUtil.getInstance().convertClassFieldToJSON(outputJSON, objectClass, field, this);
    }

}
