/*
 * Resolves rule variables for an approval-level record. It handles the name approvals.approver
 * itself and passes every other name to the workflow holder it extends. For that name it collects
 * the approver of each approval not flagged deleted into one array value.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalLevelDOHolder extends WorkFlowEntityDOHolder{

	public ApprovalLevelDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj) {
		super(ent, oldobj, newobj);
	}
	
	@Override
	public BaseType getValue(Variable variable) {
		String fieldname = variable.getName();
		if (fieldname.equals("approvals.approver"))
		{
			// The approver field of the referenced approvals entity supplies the type for each
			// element and for the whole array.
			Field approverField = getEntity().getFieldByName("approvals").getRefEntity().getFieldByName("approver");
			EntityBeanObject newBean = (EntityBeanObject)this.getNewEntityObject();
			JSONArray approvals = newBean.getJSONArray("approvals");
			JSONArray approvers = new JSONArray();
			for (Object approvalObj : approvals)
			{
				EntityBeanObject approval = (EntityBeanObject)approvalObj;
				Boolean isdeleted = approval.optBoolean("deleted");
				if(isdeleted!=null && isdeleted == true)
				{
					continue;	
				}
				
				JSONObject approver = approval.optJSONObject("approver");
				// Approvals with a missing or JSON-null approver are left out. If no approvals
				// remain, an empty array is still returned.
				if (!JSONObject.NULL.equals(approver))
				{
					approvers.put(BaseType.getBaseType(approver, approverField));
				}
			}
			return BaseType.getBaseType(approvers, approverField);
		}
		return super.getValue(variable);
	}
	
}
