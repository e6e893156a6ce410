/*
 * Resolves a rule variable against the new copy of a workflow record, then normalises the result.
 * A dotted name whose first segment references the configured parent entity is followed upward.
 * The remaining path is evaluated by a holder of the parent's configured class, built over the
 * parent bean. Names that stay on this entity go to the base holder, and its result is then
 * adjusted by field type.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Optional;

import org.json.JSONObject;

public class WorkFlowEntityDOHolder extends EntityDOHolder {

	public WorkFlowEntityDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj) {
		super(ent, oldobj, newobj);
	}

	@Override
	public BaseType getValue(Variable variable) {
		String tempString = variable.getName();
		String tempModule=this.getEntity().getName();
		EntityBeanObject tempBean=(EntityBeanObject) this.getNewEntityObject();

		// Follow the path up through parent entities while it passes through the parent's reference field
		while(true){
		// The limit of 2 keeps the rest of the path whole: "a.b.c" splits into "a" and "b.c".
		String[] fields=tempString.split("\\.",2);
		Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(tempModule),fields[0]);

		 Optional<WorkFlowConfig> entityConfig=WorkFlowConfig.getEntityDefaultConf(tempModule);
			if(fields.length > 1 && entityConfig.isPresent() && entityConfig.get().getParentEntity() !=null && tempField != null && tempField.getRefEntity() !=null && tempField.getRefEntity().getName().equals(entityConfig.get().getParentEntity())){
				
				tempString=fields[1];
				tempModule=entityConfig.get().getParentEntity();
				tempBean=tempBean.getEntityBeanObject(tempField.getName());
				
			}else{
				break;
			}
		}

		// If no configuration exists for the parent that was reached, control falls through. The
		// base holder then evaluates the original full name.
		if(!tempModule.equals(this.getEntity().getName())){
			try {
				Optional<WorkFlowConfig> entityWorkFlowConf= WorkFlowConfig.getEntityDefaultConf(tempModule);
				if(entityWorkFlowConf.isPresent()){
					Class<EntityDOHolder> entityDOHolderClass=entityWorkFlowConf.get().getEntityHolderClass();
					// The parent bean is passed as both the old and the new object of the new
					// holder.
					EntityDOHolder entityDOHolder=entityDOHolderClass.getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(Entity.getByName(tempModule),tempBean,tempBean);
					return entityDOHolder.getValue(new Variable(tempString));
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		BaseType returnValue = super.getValue(variable);


	    Field field = APIFrameworkUtil.getFieldForXPath(this.getEntity(), tempString);

		// A zero cost per hour is treated as no value
		if(tempString.contains(".cost_per_hour") && new Double(0.0).equals(returnValue.getValue())){
			return BaseType.getBaseType(null);
		}
		// Blank strings become null except in HTML fields, and a null value in a boolean field
		// reads as false.
		Boolean isHTMLField = field!=null?field.isHtml():false;
		if(String.class.equals(returnValue.getType()) && "".equals(returnValue.getValue()) && !isHTMLField )
		{
			  return BaseType.getBaseType(null);
		}


		if(returnValue.getValue() == null && field != null && field.getFieldType() != null && field.getFieldType() == FieldType.BOOLEAN) {
			return BaseType.getBaseType(Boolean.FALSE);
		}

		// Date and date-time values held as JSON objects count as unset when their value key
		// parses to zero or less. A non-numeric value makes the Long constructor throw
		// NumberFormatException.
		if(field != null && (FieldType.DATETIME == field.getFieldType() || FieldType.DATE == field.getFieldType())
				&& returnValue.getValue() instanceof JSONObject
				&& new Long(((JSONObject) returnValue.getValue()).optString(WorkFlowConstants.VALUE)) <= 0 ){
			return BaseType.getBaseType(null);
		}
		return returnValue;
		
	}
	

}
