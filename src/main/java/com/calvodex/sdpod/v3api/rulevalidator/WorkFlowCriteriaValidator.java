/*
 * Checks workflow rule criteria variables against nested criteria metadata JSON held in
 * WorkFlowMetaDetails, and falls back to EntityRuleValidator when there is none. A variable passes
 * only when validateFieldsBasedOnDetails accepts its old./new. prefix for the rule's events and
 * validateFieldsBasedOnMeta finds its dotted path in the metadata and resolves it to a field.
 * Subclasses read the protected metaDetails field directly.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowCriteriaValidator extends EntityRuleValidator {
    /**
     * Stays null with the two-argument constructor, and then every check defers to the superclass.
     */
    protected WorkFlowMetaDetails metaDetails = null;

    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject, WorkFlowMetaDetails details) {
        super(entity, beanObject);
        this.metaDetails = details;
    }

    public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject){
        super(entity, beanObject);
    }

    @Override
    public boolean isVariableValid(Variable var){
        JSONObject critMeta;
        // Metadata output that is missing or not a JSONObject also falls back to the superclass
        // check.
        if(metaDetails == null ||metaDetails.getCriteriaMetaDetails() == null ||metaDetails.getCriteriaMetaDetails().getMetaOutput() == null ){
            return super.isVariableValid(var);
        }else if(metaDetails.getCriteriaMetaDetails().getMetaOutput() != null && metaDetails.getCriteriaMetaDetails().getMetaOutput() instanceof JSONObject){
            critMeta = (JSONObject)metaDetails.getCriteriaMetaDetails().getMetaOutput();
        } else {
            return super.isVariableValid(var);
        }
        String varName = var.getName();
        // Both checks must hold. The event check runs first, so an old./new. name under non-edit
        // events fails without a metadata lookup.
        return validateFieldsBasedOnDetails(varName) && isValidField(varName, critMeta, varName);
    }

    public boolean isValidField(String currentName, JSONObject critMeta, String varName) {
        return validateFieldsBasedOnMeta(currentName, critMeta, varName);
    }

    /**
     * Walks the tokens and skips "old" and "new". Tokens build up into a dotted key until one
     * matches, so keys that contain dots can match. For "new.a.b" with metadata
     * {"a":{"fields":{"b":{}}}}, "a" matches and the method recurses on "b" in the nested object.
     * There "b" is last, so the result is whether the full original varName resolves through
     * getFieldForXPath.
     */
    private boolean validateFieldsBasedOnMeta(String currentName, JSONObject critMeta, String varName){
       String[] tokens = currentName.split("\\.");
       StringBuilder token = new StringBuilder();
       for(int i=0; i< tokens.length; i++){
           if(tokens[i].equals("old") || tokens[i].equals("new")){
               continue;
           }
           token.append(tokens[i]);
           if(critMeta.has(token.toString())){
               if(i==tokens.length-1){
                   return this.getFieldForXPath(varName)!=null;
               }
               JSONObject fieldMeta = critMeta.getJSONObject(token.toString());
               if(fieldMeta.has("fields") && fieldMeta.getJSONObject("fields")!=null){
                   StringBuilder newToken = new StringBuilder();
                   for(int j= i+1; j< tokens.length; j++){
                       newToken.append(j== tokens.length-1 ? tokens[j]: tokens[j]+".");
                   }
                   return validateFieldsBasedOnMeta(newToken.toString(), fieldMeta.getJSONObject("fields"), varName);
               }else if(i== tokens.length-2){
                   return this.getFieldForXPath(varName)!=null;
               }
           }
           token.append(".");
       }
       // Reached when no build-up of tokens matched a key that settled the result.
       return false;
    }

    /**
     * Only names that start with old. or new. are restricted, and they pass only if every
     * configured event is "edited" (case-insensitive). Unprefixed names, null details and an empty
     * or missing event list pass. Any exception yields false.
     */
    protected boolean validateFieldsBasedOnDetails(String fieldName){
        try{
            if (metaDetails != null && fieldName != null && (fieldName.startsWith("old.") || fieldName.startsWith("new."))) {
                JSONArray events = metaDetails.getEventsArr();
                String module = metaDetails.getModuleName();
                if (events != null && events.length() > 0) {
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject eventObj = events.getJSONObject(i);
                        // An event's name comes from its "name" entry, or failing that from a
                        // lookup of its "id" in the module's WorkFlowRuleUtil.
                        String eventName = eventObj.has("name") && !eventObj.isNull("name") ? eventObj.getString("name") : WorkFlowRuleUtil.getInstance(module).get().getEventName(eventObj.getLong("id")); // No I18N
                        if (!"edited".equalsIgnoreCase(eventName)){          // No I18N
                            return false;
                        }

                    }
                    return true;
                }
            }
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
