/*
 * Adjusts a note bean after the pre-DB workflows so that its last-updated fields reflect only
 * description changes. If business rules changed the description, the system user becomes the last
 * updater and last_updated_by is dropped from the tracked keys. Otherwise, unless the event is an
 * update whose diff includes description, last_updated_by and last_updated_time are removed from
 * the bean.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

public class NoteWorkFlowListener extends ExtendedEntityWorkFlowListener {

    @Override
    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
        super.procedureTrailingToPreDBFlows(event);

        NotesBean bean = (NotesBean) event.new_beanobj;

        boolean isContentModifiedInBR = false;
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);

        if(bean != null && workFlowTransientObject.currentWorkFlowOperationInfo != null) {
            // This diff holds only the changes made by business rules, not by the user's own
            // input.
            Map<String, FieldDiff> fieldDiffMap = workFlowTransientObject.currentWorkFlowOperationInfo.getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
            if(fieldDiffMap != null && !fieldDiffMap.isEmpty() && fieldDiffMap.containsKey("description")) {
                isContentModifiedInBR = true;
                bean.setLastUpdatedBy(ServiceDeskUtil.getInstance().getSystemUser());
                bean.getTrackedJSONKeys().remove("last_updated_by");
            }
        }

        Map<String, FieldDiff> fieldDiff = event.differingValues;
        // An add, or an update that touches only other fields, strips both fields. An update whose
        // diff contains description keeps them.
        if(bean != null && !isContentModifiedInBR && (!event.getType().equals(EventType.UPDATE) || (fieldDiff == null || !fieldDiff.containsKey("description")) )) {
            bean.remove("last_updated_by");
            bean.remove("last_updated_time");
        }
    }
}
