package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Checks a rule's criteria against the entity it runs on: each variable names a field of the
 * entity (after "old."/"new."), and a field's values take the condition (greater and lesser than:
 * numbers and dates; contains, starts and ends with: texts and referred records).
 */
public class EntityRuleValidator implements com.calvodex.sdpod.v3api.workflow.WorkFlow {

	private final Entity entity;
	private final EntityBeanObject beanObject;

	public EntityRuleValidator(Entity entity, EntityBeanObject beanObject) {
		this.entity = entity;
		this.beanObject = beanObject;
	}

	public Entity getEntity() {
		return entity;
	}

	/** The rule record whose criteria are checked. */
	public EntityBeanObject getBeanObject() {
		return beanObject;
	}

	public Field getFieldForXPath(String path) {
		return APIFrameworkUtil.getFieldForXPath(entity, path.replaceFirst("^(old|new)\\.", ""));
	}

	public boolean isVariableValid(Variable variable) {
		return getFieldForXPath(variable.getName()) != null;
	}

	public boolean isOperatorValid(Expression expression, Operation operation) {
		Field field = expression instanceof Variable ? getFieldForXPath(((Variable) expression).getName()) : null;
		if (field == null) {
			return false;
		}
		boolean number = field.getRefEntity() == null && (field.getFieldType() == FieldType.LONG || field.getFieldType() == FieldType.DOUBLE
				|| field.getFieldType() == FieldType.DATETIME || field.getFieldType() == FieldType.DATE);
		switch (operation) {
		case GREATER_THAN:
		case LESSER_THAN:
			return number;
		case CONTAINS:
		case NOT_CONTAINS:
		case STARTS_WITH:
		case ENDS_WITH:
			return !number && field.getFieldType() != FieldType.BOOLEAN;
		default:
			return true;
		}
	}
}
