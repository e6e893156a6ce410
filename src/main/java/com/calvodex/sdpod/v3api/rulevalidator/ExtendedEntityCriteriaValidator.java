/*
 * Validates workflow criteria variables whose dotted names pass through a reference to the
 * module's configured parent entity, using a validator built for that parent module.
 * isVariableValid and isOperatorValid both call parseAndGetParentValidatorInstance to walk the
 * name. When the walk ends in another module, the check goes to a new validator for that module,
 * given only the rest of the path. Otherwise the inherited checks run. The inherited criteria
 * metadata is narrowed at each step of the walk and handed to that delegate.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;

import java.util.HashMap;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class ExtendedEntityCriteriaValidator extends WorkFlowCriteriaValidator {

    public ExtendedEntityCriteriaValidator(Entity entity, EntityBeanObject beanObject, WorkFlowMetaDetails details) {
        super(entity, beanObject, details);
    }

    public ExtendedEntityCriteriaValidator(Entity entity, EntityBeanObject beanObject){
        super(entity, beanObject);
    }

    @Override
    public boolean isVariableValid(Variable var){
        // The delegate sees only the path that is left after the parent hops, wrapped in a new
        // Variable, so it resolves the name against its own module.
        Optional<Pair<WorkFlowCriteriaValidator, String>> parentEntityValidatorStringPair = parseAndGetParentValidatorInstance(var.getName());
        if(parentEntityValidatorStringPair.isPresent()){
            return parentEntityValidatorStringPair.get().getLeft().isVariableValid(new Variable(parentEntityValidatorStringPair.get().getRight()));
        }
        return super.isVariableValid(var);
    }

    @Override
    public boolean isOperatorValid(Expression exp, Operation operator) {
        // Only a Variable has a dotted name to walk; any other expression goes straight to the
        // inherited operator check.
        if(exp instanceof Variable) {
            Optional<Pair<WorkFlowCriteriaValidator, String>> parentEntityValidatorStringPair = parseAndGetParentValidatorInstance(((Variable) exp).getName());
            if (parentEntityValidatorStringPair.isPresent()) {
                return parentEntityValidatorStringPair.get().getLeft().isOperatorValid(new Variable(parentEntityValidatorStringPair.get().getRight()), operator);
            }
        }
        return super.isOperatorValid(exp, operator);
    }

    /**
     * Returns the parent-module validator paired with the remaining field path, or empty when the
     * path never leaves this entity, no workflow config matches, or building the validator throws.
     */
    private Optional<Pair<WorkFlowCriteriaValidator, String>> parseAndGetParentValidatorInstance(String fieldName) {
        String module = this.getEntity().getName();
        // Null metadata here stays null through the walk, and the delegate is then built with null
        // details.
        JSONObject critMeta = metaDetails != null && metaDetails.getCriteriaMetaDetails() != null ? (JSONObject) metaDetails.getCriteriaMetaDetails().getMetaOutput() : null;
       while (true) {
            // The limit of 2 splits off only the first segment. For "a.b.c", when "a" references
            // the module's configured parent entity, fieldName becomes "b.c" and module becomes
            // the parent. The loop repeats, so a chain of parents can be climbed one hop per pass.
            String[] fields = fieldName.split("\\.", 2);
            Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
            Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
            if (fields.length > 1 && entityConfig.isPresent() && entityConfig.get().getParentEntity() != null && tempField != null && tempField.getRefEntity() != null
                    && tempField.getRefEntity().getName().equals(entityConfig.get().getParentEntity())) {
                fieldName = fields[1];
                module = entityConfig.get().getParentEntity();
                // Metadata is narrowed in step with the path, to the "fields" object under the
                // reference field's name, so it always describes the current module. It becomes
                // null when that entry is missing.
                critMeta = (critMeta != null && critMeta.optJSONObject(tempField.getName()) != null) ? critMeta.getJSONObject(tempField.getName()).optJSONObject("fields"): null;
                continue;
            }
            break;
        }

        // A delegate is built only when the walk ended in a module other than this validator's own
        // entity.
        if(!module.equals(this.getEntity().getName())){
            try {
                Entity entityForRule = Entity.getByName(this.getBeanObject().getEntityOrRelationName());
                Field typeField = EntityFields.getFieldByName(entityForRule, "rule_type");
                // The default value of the bean entity's "rule_type" field picks the workflow
                // type, and with the parent module it picks the config that names the validator
                // class.
                Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.getValueForString(typeField.getDefaultValue())); // No I18N
                if(ruleConfigObj.isPresent()){
                    Class<WorkFlow> validatorClass = ruleConfigObj.get().getWorkFlowCriteriaValidatorClass();
                    WorkFlowMetaDetails critMetaDetails = null;
                    // The narrowed metadata is wrapped as criteria meta details under the
                    // "criteria" key, so the delegate validates against the nested field metadata.
                    if(critMeta != null){
                        critMetaDetails = new WorkFlowMetaDetails(module, typeField.getDefaultValue());
                        WorkFlowMetaHolder metaHolder = new WorkFlowMetaHolder(Entity.getByName(module), null);
                        metaHolder.setMetaOutput(critMeta);
                        HashMap holderMap = new HashMap();
                        holderMap.put("criteria",metaHolder);
                        critMetaDetails.setMetaDetailsMap(holderMap);
                    }
                    // The configured class needs a public (Entity, EntityBeanObject,
                    // WorkFlowMetaDetails) constructor and must be a WorkFlowCriteriaValidator. If
                    // not, the exception lands in the catch below.
                    WorkFlowCriteriaValidator criteriaValidator = (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class, EntityBeanObject.class, WorkFlowMetaDetails.class).newInstance(Entity.getByName(module), getBeanObject(), critMetaDetails);
                    return Optional.of(Pair.of(criteriaValidator, fieldName));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return Optional.empty();
    }
}
