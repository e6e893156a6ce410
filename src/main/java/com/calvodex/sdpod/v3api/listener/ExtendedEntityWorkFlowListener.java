/*
 * Before running workflows, sets the bean's has_attachments flag to match its attachments list,
 * and restores the bean afterwards even when workflows throw. This applies only when the entity
 * has that field and attachments is present and not null. The flag becomes true when attachments
 * is non-empty and the flag was false or absent. It becomes false when attachments is empty and
 * the flag was true or absent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

public class ExtendedEntityWorkFlowListener  extends WorkFlowListener {

    @Override
    protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        EntityBeanObject beanObject = null;
        beanObject = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        Boolean updateValueAs = null;
        Boolean oldValue = null;
        Boolean hasKey = beanObject.has("has_attachments");
        if (event.getEntity().getFieldByName("has_attachments") != null && !beanObject.isNull("attachments")) {
            oldValue = hasKey && !beanObject.isNull("has_attachments") ? Boolean.valueOf(beanObject.getBoolean("has_attachments")) : null;
            if ( (oldValue == null || oldValue == Boolean.FALSE) && beanObject.getJSONArray("attachments").length() != 0 ) {
                updateValueAs = true;
            } else if ( (oldValue == null || oldValue == Boolean.TRUE) && beanObject.getJSONArray("attachments").length() == 0) {
                updateValueAs = false;
            }
            if (updateValueAs != null) {
                beanObject.put("has_attachments", updateValueAs);
            }
        }
        try {
            super.executeWorkFlows(event,flowType, workFlowListToBeExecuted, computeEntityDiff);
        } finally {
            // The earlier value is put back when the key existed, and the key is removed
            // otherwise, so the adjusted flag does not outlast the workflow run.
            if (updateValueAs != null) {
                if (hasKey) {
                    beanObject.put("has_attachments", oldValue);
                } else {
                    beanObject.remove("has_attachments");
                }
            }
        }
    }
}
