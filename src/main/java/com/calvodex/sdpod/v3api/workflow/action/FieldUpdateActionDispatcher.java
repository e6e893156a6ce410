/*
 * Applies a workflow field-update action to one entity record. fireAction builds a single
 * EntityBeanObject of changes, either from a complete JSON payload or from an ordered list of
 * (field path, update config, value) triples. It then merges those changes into the pending new
 * entity for pre-DB actions, or sends them as an internal update API call for post-DB actions.
 * Validation temporarily rewrites the current APIRequest (user, policy flags, operation, input
 * data) and restores it in finally blocks. Subclasses can hook in through modifyFinalJSON,
 * modifyAPICallBuilder and getEntityInternalEventForInternalUpdate. FieldUpdateDetail holds the
 * configuration that drives all of this.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldUpdateActionDispatcher extends AbstractActionDispatcher {

    /**
     * Typed view of the action detail, so the field-update settings can be read without casting
     * each time.
     */
    protected final FieldUpdateDetail fieldUpdateActionDetail;

    public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        // Throws ClassCastException when the given detail is not a FieldUpdateDetail.
        fieldUpdateActionDetail = (FieldUpdateDetail) actionDetail;
    }

    /**
     * Builds the action from a script's JSON result. The payload is taken from the key named after
     * the base entity when that key is present, and otherwise from the module key. getJSONObject
     * throws JSONException when the chosen key is absent.
     */
    public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        // The detail is built below, so super receives null here and actionDetail is set at the
        // end of the constructor.
        super(workFlowExecutionIO, null);
        fieldUpdateActionDetail = new FieldUpdateDetail(module, getClass());
        fieldUpdateActionDetail.markAsPostDBAction(workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB);
        if (workFlowExecutionIO.baseEntityName != null && jsonFromExternalScript.has(workFlowExecutionIO.baseEntityName)) {
            fieldUpdateActionDetail.completeJSONToUpdate = Optional.of(jsonFromExternalScript.getJSONObject(workFlowExecutionIO.baseEntityName));
        } else {
            fieldUpdateActionDetail.completeJSONToUpdate = Optional.of(jsonFromExternalScript.getJSONObject(this.module));
        }
        // Marking the action as external keeps security validation on for the post-DB internal API
        // call; see setSkipSecurityValidation in invokeInternalAPICall.
        fieldUpdateActionDetail.isExternalAction = true;
        if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            fieldUpdateActionDetail.markAsPostDBAction(Boolean.TRUE);
        }
        // Makes the superclass, and its logging of actionDetail, see the detail built here.
        this.actionDetail = fieldUpdateActionDetail;
    }

    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        // Nothing is updated while the triggering operation is a delete.
        if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE) {
            return;
        }
        Entity entity = Entity.getByName(module);
        // Empty bean that collects every change made by this action; nothing is written unless it
        // ends up non-empty.
        EntityBeanObject finalEntityJSONToUpdate = entity.getNewBeanObject();
        if (fieldUpdateActionDetail.completeJSONToUpdate.isPresent()) {
            // A false result means validation failed and the failure has already been recorded, so
            // no changes are applied.
            if(processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate) == false) {
                return;
            }
        } else {
            processFieldValueList(entityDOHolder, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate);
        }
        modifyFinalJSON(entity, (EntityBeanObject) entityDOHolder.getNewEntityObject(), finalEntityJSONToUpdate);
        // Stays empty when every requested value matched the existing one or was skipped, and then
        // nothing is written.
        if (finalEntityJSONToUpdate.length() > 0) {
            // Pre-DB, the changes merge into the entity about to be saved. Post-DB, the record is
            // already stored, so a separate update API call is made.
            if (fieldUpdateActionDetail.isPreDBAction()) {
                ((EntityBeanObject) entityDOHolder.getNewEntityObject()).merge(finalEntityJSONToUpdate);
            } else {
                invokeInternalAPICall(fieldUpdateActionDetail, entityDOHolder, finalEntityJSONToUpdate);
            }
        }
    }

    /**
     * Only pre-DB payloads are validated here. Post-DB payloads are merged as given and go through
     * the internal update call instead. Returns false only after recording a failure from an
     * IAMSecurityException or SDPAPIException. Other exceptions propagate after the request state
     * is restored.
     */
    protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
        if (fieldUpdateActionDetail.isPreDBAction()) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Snapshot of the request state that is overwritten below; the finally block puts
            // every one of these values back.
            Long userIDInAPIRequest = apiRequest.userId;
            Boolean skipBasicValidationInAPIRequest = apiRequest.requestPolicy.skipBasicValidation;
            Boolean skipAuthorizationInAPIRequest = apiRequest.requestPolicy.skipAuthorization;
            EntityMessages entityMessages = new EntityMessages();
            EntityOperation entityOperationVar = apiRequest.operation;
            InputData originalInputData = apiRequest.inputData;
            try {
                EntityBeanObject currentEntityBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
                JSONObject tempJSON = new JSONObject();
                // Wraps the payload under the entity key, as an API input body would be, so the
                // security template check receives the usual request shape.
                if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().baseEntityName != null) {
                    tempJSON.put(workFlowExecutionIO.get().baseEntityName, fieldUpdateActionDetail.completeJSONToUpdate.get());
                } else {
                    tempJSON.put(entityOfUpdateField.getName(), fieldUpdateActionDetail.completeJSONToUpdate.get());
                }
                // Uses the workflow's configured security template when there is one, and
                // otherwise the entity name, checked against the entity's update URL and the
                // UPDATE HTTP method.
                if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityWorkFlowConfig.getApi_security_template_name() != null) {
                    InternalAPICallActionDispatcher.doSecurityFrameWorkValidation(workFlowExecutionIO.get().entityWorkFlowConfig.getApi_security_template_name(), tempJSON, getAPIURLForEntity(entityOfUpdateField, currentEntityBean), EntityOperation.UPDATE.getHttpMethod());
                } else {
                    InternalAPICallActionDispatcher.doSecurityFrameWorkValidation(entityOfUpdateField.getName(), tempJSON, getAPIURLForEntity(entityOfUpdateField, currentEntityBean), EntityOperation.UPDATE.getHttpMethod());
                }

                // The clone takes the payload, so the current entity bean is not changed by the
                // validation step itself.
                EntityBeanObject newBeanForValidation = (EntityBeanObject) currentEntityBean.clone();

                // Tracking is on only for this merge, so getTrackedJSONKeys lists just the keys
                // the payload supplied. They are stored on the workflow transient object after
                // validation.
                newBeanForValidation.trackUserGivenJSONKeys(true);
                newBeanForValidation.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
                newBeanForValidation.trackUserGivenJSONKeys(false);
                List<String> userGivenFields = newBeanForValidation.getTrackedJSONKeys();

                // Validator-based checks run only when a workflow rule utility exists for this
                // module; otherwise the merged clone is used unvalidated.
                if (WorkFlowRuleUtil.getInstance(module).isPresent()) {
                    // Validates as the workflow invoker, or the system user without workflow IO,
                    // with basic validation forced on, authorization skipped and the operation
                    // treated as UPDATE.
                    apiRequest.userId = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser();
                    apiRequest.requestPolicy.skipBasicValidation = false;
                    apiRequest.requestPolicy.skipAuthorization = true;
                    apiRequest.operation = EntityOperation.UPDATE;
                    // Lets code reading the transient object know that this validation comes from
                    // a field-update action; it is cleared in finally.
                    WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).validationForFieldUpdateAction = Optional.of(Boolean.TRUE);

                    newBeanForValidation = validateAndPreProcessCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, currentEntityBean, newBeanForValidation);
                }
                // Merges the whole validated clone, meaning the current entity values plus the
                // payload, not only the payload keys.
                finalEntityJSONToUpdate.merge(newBeanForValidation);
                WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).setTrackedUserGivenFields(userGivenFields);
                return true;
            } catch (IAMSecurityException iamSe) {
                String retErrorMessage = null;
                try {
                    retErrorMessage = SDPAPIUtil.getSecurityErrorResponse(iamSe).toString();
                    WorkFlowRuleUtil.logWarningMessage(this, "IAMSecurityException occured while validating json. " + retErrorMessage + ". Action detail : " + actionDetail);
                    addActionFailure(retErrorMessage);
                    iamSe.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } catch (SDPAPIException sdpAPIex) {
                // Wraps the API exception in EntityMessages to produce the same error JSON an
                // UPDATE request would return.
                entityMessages.addFailure(sdpAPIex);
                JSONObject errorMessageJSON = entityMessages.getMessagesJSON(EntityOperation.UPDATE, false);
                WorkFlowRuleUtil.logWarningMessage(this, "SDPAPIException occured while validating json. " + errorMessageJSON + ". Action detail : " + actionDetail);
                addActionFailure(errorMessageJSON.toString());
                sdpAPIex.printStackTrace();
                return false;
            } finally {
                // Restores the request in every outcome, so later code in the same request does
                // not run with the temporary user, flags, operation or input data.
                apiRequest.requestPolicy.skipBasicValidation = skipBasicValidationInAPIRequest;
                apiRequest.requestPolicy.skipAuthorization = skipAuthorizationInAPIRequest;
                apiRequest.userId = userIDInAPIRequest;
                apiRequest.operation = entityOperationVar;
                apiRequest.inputData = originalInputData;
                WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).validationForFieldUpdateAction = Optional.empty();
            }

        }
        // Post-DB path: the raw payload is taken as the change set.
        finalEntityJSONToUpdate.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
        return true;
    }

    /**
     * Points the request's input data at the merged bean so the entity validator treats it as the
     * user input, then lets it validate and pre-process that bean against the current one. The
     * same bean instance is returned.
     */
    protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception {
        APIContext.getAPIRequest().inputData = new InputData(newBeanForValidation, entityDOHolder.getEntity(), entityID, false);
        EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(currentEntityBean, newBeanForValidation);
        return newBeanForValidation;
    }

    /**
     * Processes the triples in list order. A failure on one field is recorded under
     * FIELD_UPDATE_FAILURES in the action result, keyed by field name with the value and reason,
     * and the loop then moves on to the next field.
     */
    protected void processFieldValueList(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) {
        List<Triple<String, Object, Object>> fieldValueList = fieldUpdateActionDetail.getFieldValueList();
        if (fieldValueList.size() > 0) {
            for (Triple<String, Object, Object> fieldValueTriple : fieldValueList) {
                String fieldName = fieldValueTriple.getLeft();
                // The config is kept as Object and re-parsed from its string form. Both
                // JSONObject.NULL and a Java null compare equal to JSONObject.NULL in org.json, so
                // either one gives no config.
                JSONObject updateConfig = !(JSONObject.NULL.equals(fieldValueTriple.getMiddle())) ? new JSONObject(fieldValueTriple.getMiddle().toString()) : null;
                Object valueToUpdate = fieldValueTriple.getRight();
                try {
                    // After the first successful field, the change set holds the full merged
                    // entity (see validateAndPreProcessJSONForField). Later fields therefore see
                    // earlier changes when their current value is read.
                    JSONObject newJSON = finalEntityJSONToUpdate.isEmpty() ? entityDOHolder.getNewEntityObject() : finalEntityJSONToUpdate;
                    // Reflectively creates a holder of the same runtime class from an (Entity,
                    // JSONObject, JSONObject) constructor, with the JSON as the third argument, so
                    // getValue can resolve the dotted field path against it.
                    EntityDOHolder tempHolder = (EntityDOHolder) entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, newJSON);
                    Object currentValue = tempHolder.getValue(new Variable(fieldName));
                    if (currentValue != null && currentValue instanceof BaseType) {
                        currentValue = ((BaseType) currentValue).getValue();
                    }
                    // Without override, a field is left alone when it already has a value: not
                    // NULL, not "", and not an empty BaseType array. considerOverrideForField
                    // exempts multi-value fields using append or remove operations. A null current
                    // value short-circuits before the equals("") call.
                    if (fieldUpdateActionDetail.isOverride == false && considerOverrideForField(entityOfUpdateField, fieldName, updateConfig) && (JSONObject.NULL.equals(currentValue) == false && currentValue.equals("") == false) && ((currentValue instanceof BaseType[]) == false || ((BaseType[]) currentValue).length != 0)) { //valuesList empty -> No values for multiselect field.
                        continue;
                    }
                    // Java null is normalised so the comparisons below and the JSON writes treat
                    // it as an explicit clear.
                    if (valueToUpdate == null) {
                        valueToUpdate = JSONObject.NULL;
                    }
                    // Skips the field when both the current and the new value are empty. For
                    // example, clearing a field that is already NULL does nothing.
                    if ((currentValue != null && currentValue.equals(JSONObject.NULL) == false) || valueToUpdate.equals(JSONObject.NULL) == false) {
                        // Skips unchanged values. For example, a current value of "High" and a
                        // value to update of "High" produce no change.
                        if (currentValue == null || currentValue.equals(valueToUpdate) == false) {
                            constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate, updateConfig);
                        }
                    }
                } catch (Exception e) {

                    JSONObject failureFields = (JSONObject) actionResult.additionalInfo.get("FIELD_UPDATE_FAILURES");
                    if (failureFields == null) {
                        failureFields = new JSONObject();
                        actionResult.additionalInfo.put("FIELD_UPDATE_FAILURES", failureFields);
                    }
                    JSONObject fieldUpdateFailureJSON = new JSONObject().put("value", valueToUpdate).put("reason", e.getMessage());
                    failureFields.put(fieldName, fieldUpdateFailureJSON);
                    addActionFailure("Field Update action failed for some fields.");

                    String detail = actionDetail != null ? actionDetail.toString() : "";
                    WorkFlowRuleUtil.logWarningMessage(this, "Exception occured while updating field : " + fieldName + " value : " + valueToUpdate + ". action detail : " + detail);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a nested change bean for a dotted path, one token at a time, resolving each
     * cumulative prefix as an XPath. For "a.b", "a" gets an array, a reference bean or a plain
     * object, and "b" is then written into that container. The result is compared with the current
     * value, validated, and merged into the change set.
     */
    protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate, JSONObject updateConfig) throws Exception {
        String[] tokens = fieldName.split("\\.");
        List<String> tokenList = Arrays.asList(tokens);
        EntityBeanObject updateJSONForField = entityOfUpdateField.getNewBeanObject();
        Object objectToUpdate = updateJSONForField;
        StringBuilder tokenBuff = new StringBuilder();
        int tokenIndex = 0;
        Field prevField = null, currentField = null;
        Field actualFieldForUpdate = null;
        do {
            String token = tokenList.get(tokenIndex);
            tokenBuff.append(token);
            prevField = currentField;
            // Looks up the field for the path so far, for example "a" and then "a.b"; null when
            // the path is unknown.
            currentField = APIFrameworkUtil.getFieldForXPath(entityOfUpdateField, tokenBuff.toString());
            // Intermediate tokens only create containers. Collections get a JSONArray and
            // reference fields get a bean of the referenced entity. Group holders, UDF holders,
            // date fields and unknown fields get a plain JSONObject.
            if (tokenIndex < tokenList.size() - 1) {
                Object val = new JSONObject();
                if (currentField != null) {
                    if (!currentField.isGroupHolder() && !currentField.isUDFFieldHolder() && currentField.getFieldType() != FieldType.DATETIME && currentField.getFieldType() != FieldType.DATE) {
                        if (currentField.isCollection()) {
                            val = new JSONArray();
                        } else if (currentField.getRefEntity() != null) {
                            val = currentField.getRefEntity().getNewBeanObject();
                        }
                    } else {
                        val = new JSONObject();
                    }
                }
                if (objectToUpdate instanceof JSONObject) {
                    ((JSONObject) objectToUpdate).put(token, val);
                } else if (objectToUpdate instanceof JSONArray) {
                    ((JSONArray) objectToUpdate).put(val);
                }
                // Descends so that the next token is written inside the container just created.
                if (val instanceof JSONObject || val instanceof JSONArray) {
                    objectToUpdate = val;
                }
            } else {
                // When the parent is a reference or date field, the parent is the field the value
                // belongs to. For "x.name" with a reference x, the update targets x. That field
                // drives variable substitution, value modification and validation.
                if (prevField != null && (prevField.getRefEntity() != null || prevField.getFieldType() == FieldType.DATETIME || prevField.getFieldType() == FieldType.DATE)) {
                    actualFieldForUpdate = prevField;
                } else {
                    actualFieldForUpdate = currentField;
                }
                valueToUpdate = replaceDollarVariables(actualFieldForUpdate, valueToUpdate);
                // A value that is exactly "${old.<field name>}" means keep the existing value, so
                // nothing is added for this field.
                if (JSONObject.NULL.equals(valueToUpdate) == false && actualFieldForUpdate != null && ("${old." + actualFieldForUpdate.getName() + "}").equals(valueToUpdate.toString())) {
                    return;
                }
                valueToUpdate = modifyValueToUpdate(finalEntityJSONToUpdate, entityDOHolder, actualFieldForUpdate, valueToUpdate, fieldName, updateConfig);
                // A null from modifyValueToUpdate drops the field. For example, a remove operation
                // on a multi-value field that has no current values returns null here.
                if (valueToUpdate == null) {
                    return;
                }
                boolean isValueLong = false;
                // Detects whole-number strings: "42" passes, while "High" and "1.5" do not.
                try {
                    Long.parseLong(valueToUpdate.toString());
                    isValueLong = true;
                } catch (NumberFormatException e) {
                }
                // A whole number for a reference or date field is handed to the entity
                // transformer. It writes into the root bean using the field itself, not under the
                // token in the nested container.
                if (currentField != null && isValueLong && (currentField.getRefEntity() != null || currentField.getFieldType() == FieldType.DATETIME || currentField.getFieldType() == FieldType.DATE)) {
                    transformValueAndUpdateToJSON(entityOfUpdateField, updateJSONForField, valueToUpdate, currentField);
                } else {
                    if (objectToUpdate instanceof JSONObject) {
                        ((JSONObject) objectToUpdate).put(token, valueToUpdate);
                    } else if (objectToUpdate instanceof JSONArray) {
                        // For array containers, a JSON-array value becomes one bean per element.
                        // For example, the token id with value "[1,2]" gives [{id:1},{id:2}],
                        // using reference-entity beans when the parent is a reference.
                        JSONArray objectToUpdateArr = (JSONArray) objectToUpdate;
                        JSONArray valueToUpdateArr = null;
                        try {
                            // A non-array value fails to parse here and is appended to the array
                            // as it is.
                            valueToUpdateArr = new JSONArray(valueToUpdate.toString());
                        } catch (Exception e) {
                        }
                        if (valueToUpdateArr != null) {
                            for (int j = 0; j < valueToUpdateArr.length(); j++) {
                                JSONObject bean = new JSONObject();
                                if (prevField != null && prevField.getRefEntity() != null) {
                                    bean = prevField.getRefEntity().getNewBeanObject();
                                }
                                bean.put(token, valueToUpdateArr.get(j));
                                objectToUpdateArr.put(bean);
                            }
                        } else {
                            objectToUpdateArr.put(valueToUpdate);
                        }
                    }
                }
            }
            tokenIndex++;
            // Separator for the cumulative path used in the next lookup.
            tokenBuff.append(".");
        } while (tokenIndex < tokenList.size());

        // Reads the old and new value at the same path, so that no-op updates are dropped. An
        // error while comparing is only logged, and the update then goes ahead.
        try {
            JSONObject currentJSON = finalEntityJSONToUpdate.isEmpty() ? entityDOHolder.getNewEntityObject() : finalEntityJSONToUpdate;
            EntityDOHolder currentDOHolder = (EntityDOHolder) entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, currentJSON);
            Object currentValue = currentDOHolder.getValue(new Variable(fieldName));
            if (currentValue != null && currentValue instanceof BaseType) {
                currentValue = ((BaseType) currentValue).getValue();
            }
            EntityDOHolder updatedDOHolder = (EntityDOHolder) entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, updateJSONForField);
            Object newValue = updatedDOHolder.getValue(new Variable(fieldName));
            if (newValue != null && newValue instanceof BaseType) {
                newValue = ((BaseType) newValue).getValue();
                if (newValue == null) {
                    //NO need to modifiy the JSON if value doesn't have any relevant value.
                } else {
                    // Old NULL or absent with new NULL is treated as no change. Equal values,
                    // including deep-equal JSON objects and arrays, also return without merging
                    // anything.
                    if ((currentValue == null || currentValue.equals(JSONObject.NULL)) && newValue.equals(JSONObject.NULL)) { //Don't update since there was no value initially and the new val is also null.
                        return;
                    } else if (currentValue != null && currentValue.equals(newValue)) { //Don't update if old and new values are same.
                        return;
                    } else {
                        if (currentValue != null) {
                            if (newValue instanceof JSONObject && currentValue instanceof JSONObject && JSONUtil.getInstance().jsonObjectEquals((JSONObject) currentValue, (JSONObject) newValue, null)) {
                                return; //Don't update if old and new values are same.
                            } else if (newValue instanceof JSONArray && currentValue instanceof JSONArray && JSONUtil.getInstance().jsonArrayEquals((JSONArray) currentValue, (JSONArray) newValue)) {
                                return; //Don't update if old and new values are same.
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WorkFlowRuleUtil.logWarningMessage(this, "Exception occured while comparing exiting and new values for field : " + fieldName + " value : " + valueToUpdate);
            e.printStackTrace();
        }
        // Validation starts from the change set when it holds anything, and otherwise from the
        // pending entity. The clone leaves that base unchanged until the validated result is
        // merged.
        EntityBeanObject existingEntityBeanObject = (finalEntityJSONToUpdate.length() > 0 ? finalEntityJSONToUpdate : (EntityBeanObject) entityDOHolder.getNewEntityObject());
        EntityBeanObject existingEntityBeanObjectClone = (EntityBeanObject) existingEntityBeanObject.clone();
        updateJSONForField = validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, actualFieldForUpdate, updateJSONForField, finalEntityJSONToUpdate, existingEntityBeanObjectClone);
        // The merged result is the clone, so the change set then holds the full entity plus this
        // field's update.
        finalEntityJSONToUpdate.merge(updateJSONForField);
    }

    /**
     * Validates one field's change as an UPDATE request made by the workflow invoker. It returns
     * the existing bean clone with the change merged and pre-processed. A null field throws
     * SDPAPIException 4001, which processFieldValueList records as a failure for that field.
     */
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long userIDInAPIRequest = apiRequest.userId;
        boolean skipBasicValidationInAPIRequest = apiRequest.requestPolicy.skipBasicValidation;
        Boolean skipAuthorizationInAPIRequest = apiRequest.requestPolicy.skipAuthorization;
        EntityOperation entityOperationVar = apiRequest.operation;
        InputData inputDataInAPIRequest = apiRequest.inputData;
        // Taken once so that the flag set below can also be cleared in finally.
        WorkFlowTransientObject workFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);

        try {
            //Do the validation using the json.
            if (field == null) {
                throw new SDPAPIException(4001); // TODO - dont fail, send back to caller : Add new error message
            } else {

                apiRequest.userId = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser();
                apiRequest.requestPolicy.skipBasicValidation = false;
                apiRequest.requestPolicy.skipAuthorization = true;
                apiRequest.operation = EntityOperation.UPDATE;
                // During validation the request input holds only this field's change JSON, tied to
                // the request's entity and entity id.
                apiRequest.inputData = new InputData(updateJSONForField, apiRequest.entity, apiRequest.entityId, true);

                // Tracked keys record which keys the field change supplied. They are copied into a
                // fresh list, so a null tracking result becomes an empty list.
                existingEntityBeanObjectClone.trackUserGivenJSONKeys(true);
                existingEntityBeanObjectClone.merge(updateJSONForField);
                existingEntityBeanObjectClone.trackUserGivenJSONKeys(false);
                List<String> userGivenFields = new ArrayList<>();
                if(existingEntityBeanObjectClone.getTrackedJSONKeys() != null) {
                    userGivenFields.addAll(existingEntityBeanObjectClone.getTrackedJSONKeys());
                }
                workFlowTransientObj.validationForFieldUpdateAction = Optional.of(Boolean.TRUE);
                // Exposes the override setting to code running inside validation through the most
                // recent workflow operation; it is removed in finally.
                if (workFlowOperationInfo.isPresent()) {
                    workFlowOperationInfo.get().getRecentWorkFlowOperation().addAdditionalOperationInfo("override_field_update_values", fieldUpdateActionDetail.isOverride);
                }
                EntityBeanObject existingEntityBeanObject = (finalEntityJSONToUpdate.length() > 0 ? finalEntityJSONToUpdate : (EntityBeanObject) entityDOHolder.getNewEntityObject());
                // The validator compares the unmodified base against the clone that carries the
                // change.
                EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(existingEntityBeanObject, existingEntityBeanObjectClone);

                workFlowTransientObj.setTrackedUserGivenFields(userGivenFields);

                return existingEntityBeanObjectClone;
            }
        } finally {
            // Every request value changed above is restored, whether validation succeeds or
            // throws.
            apiRequest.userId = userIDInAPIRequest;
            apiRequest.requestPolicy.skipBasicValidation = skipBasicValidationInAPIRequest;
            apiRequest.requestPolicy.skipAuthorization = skipAuthorizationInAPIRequest;
            apiRequest.operation = entityOperationVar;
            workFlowTransientObj.validationForFieldUpdateAction = Optional.empty();
            if (workFlowOperationInfo.isPresent()) {
                workFlowOperationInfo.get().getRecentWorkFlowOperation().getAdditionalOperationInfo().remove("override_field_update_values");
            }
            apiRequest.inputData = inputDataInAPIRequest;
        }
    }

    /**
     * Writes a numeric value for a reference or date field through the entity transformer. Null or
     * NULL sets the field to NULL, an empty JSON array sets an empty array, and each element of a
     * non-empty array is added in turn. Does nothing when the field is null.
     */
    protected void transformValueAndUpdateToJSON(Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, Object valueToUpdate, Field field) throws Exception {
        if (field != null) {
            EntityTransformer transformer = entityOfUpdateField.getTransformer();
            if (valueToUpdate != null && valueToUpdate.equals(JSONObject.NULL) == false) {
                if (field.isCollection()) {
                    JSONArray valArr = new JSONArray(valueToUpdate.toString());
                    if (valArr.length() > 0) {
                        for (int j = 0; j < valArr.length(); j++) {
                            transformer.putInJSONArray(finalEntityJSONToUpdate, field, valArr.get(j), null);
                        }
                    } else {
                        finalEntityJSONToUpdate.put(field, new JSONArray());
                    }
                } else {
                    transformer.putInJSONObject(finalEntityJSONToUpdate, field, valueToUpdate, null);
                }
            } else {
                finalEntityJSONToUpdate.put(field, JSONObject.NULL);
            }
        }
    }

    /**
     * Empty hook, called before the emptiness check in fireAction, so a subclass can still add or
     * remove changes.
     */
    protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
    }

    /**
     * Sends the changes as an update to this record, wrapped under the entity name. Nothing
     * happens if no URL is produced. The call runs as the workflow invoker or the system user, and
     * security validation is skipped unless the action came from a script.
     */
    protected void invokeInternalAPICall(FieldUpdateDetail fieldUpdateActionDetail, EntityDOHolder entityDOHolder, JSONObject finalEntityJSONToUpdate) throws Exception {
        Entity entity = Entity.getByName(module);
        JSONObject inputData = new JSONObject();
        inputData.put(entity.getName(), finalEntityJSONToUpdate);
        String apiURL = getAPIURLForEntity(entity, (EntityBeanObject) entityDOHolder.getNewEntityObject());
        if (apiURL != null) {
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(apiURL);
            InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, entityID, inputData).setAPIURL(apiURL).setNavInfo(navInfo).setTrackKeys(true).setSkipSecurityValidation(fieldUpdateActionDetail.isExternalAction == false)
                    .setUserId(workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser());
            // A subclass may attach an internal event; null means none is set on the builder.
            EntityInternalEvent internalEvent = getEntityInternalEventForInternalUpdate();
            if(internalEvent != null) {
                apiCallBuilder.setEntityInternalEvent(internalEvent);
            }
            //Additional task to be done by subclass.
            apiCallBuilder = modifyAPICallBuilder(apiCallBuilder);

            InternalAPICallDetail.InternalAPICallResult result = null;
            // Inside a workflow, the call is fired as a nested internal API call action. Without
            // workflow IO, it is built and invoked directly.
            if (workFlowExecutionIO.isPresent()) {
                InternalAPICallActionDispatcher action = new InternalAPICallActionDispatcher(workFlowExecutionIO.get(), apiCallBuilder);
                action.fire(entityDOHolder);
                result = action.executedInternalAPICallResult;
            } else {
                apiCallBuilder.buildAndInvoke();
                result = apiCallBuilder.apiDetail.getAPIResult();
            }
            // A failed call records the UPDATE-style result JSON as the action failure; a null
            // result records nothing.
            if (result != null && result.isAPICallSuccessfull() == false) {
                addActionFailure(result.getApiResult().er.getResultJSON(EntityOperation.UPDATE).toString(), result.getApiResult().er.getResultJSON(EntityOperation.UPDATE), null);
            }
        }
    }

    /**
     * Reuses the builder's transient map and any workflow transient object already in it, or
     * creates both. The object is flagged as invoked from a post-DB workflow so that the nested
     * update can tell where it came from.
     */
    protected InternalAPICallDetail.InternalAPICallBuilder modifyAPICallBuilder(InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder) {
        HashMap transientObj = apiCallBuilder.apiDetail.getTransientObj() == null ? new HashMap() : apiCallBuilder.apiDetail.getTransientObj();
        WorkFlowTransientObject workFlowTransientObject = transientObj.containsKey("WORKFLOW_TRANSIENT_OBJECT") ? (WorkFlowTransientObject) transientObj.get("WORKFLOW_TRANSIENT_OBJECT") : new WorkFlowTransientObject();
        workFlowTransientObject.setInvokedFromPostDBWorkFlow(true);
        transientObj.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
        apiCallBuilder.setTransientObj(transientObj);
        return apiCallBuilder;
    }

    /**
     * The entity handler's workflow URL is preferred. If the handler is not a
     * WorkFlowInstanceHandler, returns null or throws, the URL falls back to the entity path plus
     * the bean id. For example, "/items" or "/items/" with id 5 both give "/items/5".
     */
    protected String getAPIURLForEntity(Entity entity, EntityBeanObject bean) {
        try {
            APIHandler entityHandler = entity.getHandlerInstance();
            if (entityHandler instanceof WorkFlowInstanceHandler) {
                String apiurlPath = ((WorkFlowInstanceHandler) entityHandler).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE, bean);
                if (apiurlPath != null) {
                    return apiurlPath;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bean.getId() != null) {
            return entity.getPath() + (entity.getPath().endsWith("/") ? bean.getId() : ("/" + bean.getId()));
        } else {
            return entity.getPath();
        }
    }

    /**
     * Only values that are entirely of the form "$(...)" are substituted, and only when workflow
     * IO and a rule utility for the module exist; other values are returned unchanged.
     */
    protected Object replaceDollarVariables(Field field, Object valueToUpdate) throws Exception {
        if (valueToUpdate.toString().startsWith("$(") && valueToUpdate.toString().endsWith(")") && workFlowExecutionIO.isPresent() && WorkFlowRuleUtil.getInstance(module).isPresent()) {
            valueToUpdate = WorkFlowRuleUtil.getInstance(module).get().replaceDollarVarForFieldUpdate(workFlowExecutionIO.get(), field, valueToUpdate.toString());
        }
        return valueToUpdate;
    }

    /**
     * Reads the current value, still wrapped in BaseType, from the change set or from the pending
     * entity. Collection and JSONARRAY fields take the multi-value merge, and other fields take
     * role resolution only.
     */
    protected Object modifyValueToUpdate(EntityBeanObject finalEntityJSONToUpdate, EntityDOHolder entityDOHolder, Field field, Object valueToUpdate, String fieldName, JSONObject updateConfig) throws Exception {
        JSONObject currentJSON = finalEntityJSONToUpdate.isEmpty() ? entityDOHolder.getNewEntityObject() : finalEntityJSONToUpdate;
        EntityDOHolder currentDOHolder = (EntityDOHolder) entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, currentJSON);
        Object currentValue = currentDOHolder.getValue(new Variable(fieldName));

        // Works on a parsed copy of the config, so later steps cannot alter the caller's object.
        updateConfig = !(JSONObject.NULL.equals(updateConfig)) ? new JSONObject(updateConfig.toString()) : null;
        if (field != null && (field.isCollection() || field.getFieldType() == FieldType.JSONARRAY)) {
            valueToUpdate = updateMultiSelectFieldValue(field, currentValue, valueToUpdate, updateConfig, currentDOHolder, finalEntityJSONToUpdate);
        } else {
            valueToUpdate = updateFieldValue(field, currentValue, valueToUpdate, currentDOHolder, finalEntityJSONToUpdate);
        }
        return valueToUpdate;
    }

    /**
     * Merges a multi-value field according to the config operation. Each new element first goes
     * through role resolution, and elements that resolve to null are dropped. With no operation,
     * or one that is not recognised, the resolved new array is returned, as with set_value.
     */
    protected Object updateMultiSelectFieldValue(Field field, Object currentValue, Object valueToUpdate, JSONObject updateConfig, EntityDOHolder currentDOHolder, EntityBeanObject finalEntityJsonToUpdate) {
        JSONArray currentValueArray = null;
        Object operation = updateConfig != null && updateConfig.has("operation") ? updateConfig.opt("operation") : null;

        // A string form in brackets means the BaseType wraps an array. Any other non-"null" value
        // becomes a one-element array.
        if (currentValue != null && currentValue.toString().startsWith("[") && currentValue.toString().endsWith("]")) {
            currentValueArray = WorkFlowRuleUtil.getArrayFromValue((BaseType[]) ((BaseType) currentValue).getValue());
        } else if (currentValue != null && "null".equals(currentValue.toString()) == false) {
            currentValueArray = new JSONArray().put(((BaseType) currentValue).getValue());
        }
        // A NULL value becomes an empty array, so remove-all clears the field.
        valueToUpdate = JSONObject.NULL.equals(valueToUpdate) ? new JSONArray() : new JSONArray(valueToUpdate.toString());
        JSONArray modifiedNewValArray = new JSONArray();
        int valueLen = ((JSONArray) valueToUpdate).length();
        for (int i = 0; i < valueLen; i++) {
            Object newValue = ((JSONArray) valueToUpdate).get(i); // key value pair
            newValue = updateFieldValue(field, null, newValue, currentDOHolder, finalEntityJsonToUpdate); // it check if the user added any orgrole  then it will catch the handler to return list of user for the  orgrole and based on current values will return the new user from that org role.
            if (newValue != null) {
                modifiedNewValArray.put(newValue);
            }
        }
        WorkFlowConfig.FieldUpdateConfigType fieldUpdateConfigType = operation != null ? WorkFlowConfig.FieldUpdateConfigType.getValueForString(operation.toString()) : null;
        if (fieldUpdateConfigType != null) {
            switch (fieldUpdateConfigType) {
                case SET_VALUE:
                    return modifiedNewValArray;
                case REMOVE_ALL:
                    // Remove-all returns the parsed value without role resolution; for a NULL
                    // value that is an empty array.
                    return valueToUpdate;
                case APPEND_VALUE:
                case REMOVE_VALUE:
                    // Example: with current [{id:1},{id:2}], appending [{id:2},{id:3}] gives
                    // [{id:1},{id:2},{id:3}], and removing [{id:2}] gives [{id:1}]. Removal
                    // deletes only the first match in the current array.
                    if (currentValueArray != null && currentValueArray.length() > 0) {
                        int modifiedValLen = modifiedNewValArray.length();
                        for (int i = 0; i < modifiedValLen; i++) {
                            Object newVal = modifiedNewValArray.get(i);
                            int currentValLen = currentValueArray.length();
                            int j;
                            for (j = 0; j < currentValLen; j++) {
                                Object currVal = currentValueArray.get(j);

                                boolean isSameValue;

                                // Dynamic fields without a reference entity match by string form.
                                // Other values match when the JSON diff on the comparison key is
                                // empty.
                                if ((field.getRefEntityName() == null) && (field.isDynamicField())) {
                                    isSameValue = currVal.toString().equals(newVal.toString());
                                } else {
                                    JSONObject diff = JSONUtil.getInstance().findDiffJSONObject((JSONObject) currVal, (JSONObject) newVal, getComparisionKey(field), new LinkedList());
                                    isSameValue = diff.isEmpty();
                                }

                                if (isSameValue) {
                                    break;
                                }
                            }
                            if (j == currentValLen && fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE) {
                                currentValueArray.put(newVal);
                            } else if (j < currentValLen && fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE) {
                                currentValueArray.remove(j);
                            }
                        }
                        modifiedNewValArray = currentValueArray;
                    } else {
                        // With no current values, append returns the new values. Remove returns
                        // the current array, which may be null, and the field is then dropped.
                        modifiedNewValArray = fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE ? modifiedNewValArray : currentValueArray;
                    }
                    return modifiedNewValArray;
            }
        }
        return modifiedNewValArray;
    }

    /**
     * Decides whether the no-override rule applies. Single-value fields always give true.
     * Multi-value fields give true only when no operation is configured or the operation is
     * "set_value", so append and remove still apply when override is off.
     */
    protected boolean considerOverrideForField(Entity entity, String fieldName, JSONObject updateConfig) throws Exception {
        Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
        if (field != null && (field.isCollection() || field.getFieldType() == FieldType.JSONARRAY)) {
            if (!(JSONObject.NULL.equals(updateConfig)) && updateConfig.has("operation")) {
                return "set_value".equals(updateConfig.optString("operation"));
            }
        }
        return true;
    }

    /**
     * Replaces a group-role or org-role reference with the first user id the rule utility returns
     * for that role. Values that are not JSON objects, other alias entities, and any exception all
     * give back the value unchanged. An empty user list gives the current value, which is null
     * when called from the multi-value merge.
     */
    protected Object updateFieldValue(Field field, Object currentValue, Object valueToUpdate, EntityDOHolder currentDOHolder, EntityBeanObject finalEntityJsonToUpdate) {
        try {
            JSONObject val = new JSONObject(valueToUpdate.toString()); // key value pair
            String alias_entity = val.optString("alias_entity");
            if (alias_entity == null || "".equals(alias_entity)) {
                return valueToUpdate;
            }
            Entity aliasEntity = Entity.getByName(alias_entity);
            if (aliasEntity == null || (!("group_role".equals(alias_entity) || "org_role".equals(alias_entity)))) {
                return valueToUpdate;
            }
            Object value = val.opt(aliasEntity.getIdentifierField().getName());
            List<Long> userIds = WorkFlowRuleUtil.getInstance(module).get().getAddressesForOrgRole(Long.parseLong(value.toString()), currentDOHolder, null, null, null);
            if (userIds == null || userIds.isEmpty()) {
                return currentValue;
            }
            return userIds.get(0);
        } catch (Exception e) {
            return valueToUpdate;
        }
    }

    /**
     * Reference fields are matched by id, and other fields by their own name.
     */
    protected String getComparisionKey(Field field) {
        if (field.getRefEntity() != null) {
            return "id";
        } else {
            return field.getName();
        }
    }

    /**
     * Hook for subclasses; null means no event is set on the update call.
     */
    protected EntityInternalEvent getEntityInternalEventForInternalUpdate(){
        return null;
    }

    /**
     * Configuration for one field-update action. Setters check the read-only state before changing
     * anything. A complete JSON payload, once set, makes fireAction ignore the field value list.
     */
    public static class FieldUpdateDetail extends AbstractActionDetail<FieldUpdateDetail> {

        protected Optional<JSONObject> completeJSONToUpdate = Optional.empty();
        /**
         * Defaults to true, so existing values are overwritten unless this is turned off.
         */
        protected boolean isOverride = true;
        protected boolean isExternalAction = false;
        /**
         * Triples of field path, update config and value, kept in insertion order. Duplicates are
         * allowed and are processed in turn.
         */
        private List<Triple<String, Object, Object>> fieldValueList = new ArrayList<>();

        /**
         * Uses this class as the dispatcher.
         */
        public FieldUpdateDetail(String baseEntityName) {
            super(baseEntityName, WorkFlowConfig.ActionType.FIELD_UPDATE, FieldUpdateActionDispatcher.class);
        }

        /**
         * Lets a subclass name its own dispatcher class, as the script constructor does with
         * getClass().
         */
        public FieldUpdateDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.FIELD_UPDATE, actionDispatcherClass);
        }

        public List<Triple<String, Object, Object>> getFieldValueList() {
            // Read-only view, so entries can be added only through addFieldValueToUpdate and its
            // read-only check.
            return Collections.unmodifiableList(fieldValueList);
        }

        public FieldUpdateDetail setJSONToUpdate(JSONObject jsonToUpdate) {
            checkAndThrowReadOnlyError();
            this.completeJSONToUpdate = Optional.of(jsonToUpdate);
            return this;
        }

        public FieldUpdateDetail setIsOverride(boolean isOverride) {
            checkAndThrowReadOnlyError();
            this.isOverride = isOverride;
            return this;
        }

        public FieldUpdateDetail addFieldValueToUpdate(String fieldName, Object fieldUpdateConfig, Object value) throws Exception {
            checkAndThrowReadOnlyError();
            // A null field name is ignored without error.
            if (fieldName != null) {
                fieldValueList.add(Triple.of(fieldName, fieldUpdateConfig, value));
            }
            return this;
        }

        @Override
        public FieldUpdateDetail markAsReadOnly(boolean readonly) {
            // Sets the flag directly without the read-only check, so passing false unlocks the
            // detail again.
            this.readOnly = readonly;
            return this;
        }
    }

}
