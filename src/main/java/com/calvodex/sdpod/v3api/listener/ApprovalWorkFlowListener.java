/*
 * Runs the inherited workflows for an approval, with one adjustment. In post-DB workflows with no
 * user on the thread, an action_by equal to the system user is temporarily replaced by a reference
 * to the approver, so workflows see the approver as the actor. The finally block puts the original
 * action_by back even if the workflows throw.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

public class ApprovalWorkFlowListener extends WorkFlowListener{

	@Override
	protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {

		EntityBeanObject beanObject = event.new_beanobj;
		EntityBeanObject action_by = null;
		boolean isActionByChanged = false;
		try
		{
			if( beanObject != null)
			{
				if(MDHThreadLocal.getUserId() == null && flowType.equals(WorkFlowConfig.WorkFlowInvocationType.POST_DB))
				{
					action_by = beanObject.getEntityBeanObject("action_by");
					EntityBeanObject approver = beanObject.getEntityBeanObject("approver");
					if(action_by != null && approver != null && ServiceDeskUtil.getInstance().getSystemUser().equals(action_by.getId()))
					{
						beanObject.put("action_by", EntityBeanUtil.getTempObject("orguser", approver.getId()));
						isActionByChanged=true;
					}
				}
			}

		}
		catch(Exception e)
		{
			// Errors while swapping action_by are only printed. The workflows still run with the
			// bean as it was.
			e.printStackTrace();

		}
		try{
			super.executeWorkFlows(event, flowType, workFlowListToBeExecuted, computeEntityDiff);
		}finally{
			if(isActionByChanged)
				beanObject.put("action_by",action_by);
		}

	}

}
