/*
 * Validates workflow action payloads for the v3 API and prepares them for storage, built on the
 * hooks of the generic entity validator. Before the inherited processing runs, the action's module
 * and extended module are copied into a transient object held on the current API request. Field
 * validation then checks that the detail field for the action type is filled and that the sub type
 * fits the type, and it dispatches to a per-type check. That dispatch loads the action meta once
 * into the same transient object. Field update entries are matched against the meta's output,
 * checked for type and constraints, and looked up through internal list calls built from the
 * meta's href. Notification actions are checked for recipient counts, recipient validity and
 * template module, sub rule actions for rule count and criteria, and pre-processing numbers the
 * field update entries by position.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.WFActionHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the inherited pre-process, field validation, internal field check and reference fill
 * steps. The other public and protected methods are per-action checks reached from validateAction,
 * and subclasses can override the protected ones to change a single check.
 */
public class WFActionValidator extends DefaultEntityValidator {
    private static final Logger LOGGER = Logger.getLogger(WFActionValidator.class.getName());

    public WFActionValidator(Entity entity) {
        super(entity);
    }

    /**
     * Copies module data into the request's transient object before delegating, so it is in place
     * for whatever the inherited flow does next. A null new bean skips the copy, and the cast
     * assumes every non-null new bean is a WFActionBean.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (newBean != null) {
            WFActionBean bean = (WFActionBean) newBean;
            setModuleAndExtendedModuleForAction(bean);
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * Fills the transient object only where it has no module or extended module yet. When one
     * request validates several actions, the first non-null value wins and later beans do not
     * overwrite it. The transient object is fetched from the current API request, so this must run
     * inside a request context.
     */
    protected void setModuleAndExtendedModuleForAction(WFActionBean bean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
        if (transObj.getModule() == null && bean.getModule() != null) {
            transObj.setModule(bean.getModule());
        }
        if (transObj.getExtendedModule() == null && bean.getExtendedModule() != null) {
            transObj.setExtendedModule(bean.getExtendedModule());
        }
    }

    /**
     * Adds workflow-specific checks on top of the inherited field validation and returns the
     * inherited result unchanged. The extra checks run only when that result is true, and they
     * report failure by throwing SDPAPIException rather than by returning false.
     */
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);

        if (isValid) {
            WFActionBean actionBean = (WFActionBean) currentBean;
            // On update, a change to extended_module is refused with 4009 when the entity metadata
            // marks the field as not editable. On create, or when the diff has no such key, this
            // check is skipped.
            if (apiRequest.operation == EntityOperation.UPDATE && diff != null && diff.containsKey("extended_module")) {
                if (!EntityFields.getFieldByName(entity, "extended_module").isEditable()) {
                    throw new SDPAPIException(4009, "extended_module");
                }
            }
            // A missing or JSON null action type skips every type-specific check below, including
            // sub_type and the per-type dispatch.
            if (actionBean != null && actionBean.getActionType() != null && !JSONObject.NULL.equals(actionBean.getActionType())) {
                WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
                // Each action type names the bean field that holds its details, and this field is
                // what the presence checks below test.
                Field actionField = entity.getFieldByName(type.getActionAPIName());
                // The detail field must be present and non-null, and a collection field must hold
                // at least one element; otherwise 4012 names the field. An empty JSON array in a
                // collection field therefore fails just like an absent key.
                if (!actionBean.has(actionField.getName()) || actionBean.get(actionField.getName()) == null || JSONObject.NULL.equals(actionBean.get(actionField.getName())) || ((actionField.isCollection() && actionBean.getJSONArray(actionField.getName()).length() == 0))) {
                    throw new SDPAPIException(4012, actionField.getName());
                }

                // On update without an action id, nested detail objects must carry no non-null id,
                // whether the detail field is one object or an array of them; association-type
                // actions are exempt. The request is read again from APIContext here rather than
                // taken from the parameter.
                APIRequest apiReq = APIContext.getAPIRequest();
                if (apiReq != null && apiReq.operation == EntityOperation.UPDATE && actionBean.getId() == null && !WorkFlowConfig.ActionType.getAssociationTypeActions().contains(type)) { //id of top level workflow action details table should not be send
                    if (actionField.isCollection()) {
                        // Each array element is checked, and the first one with a non-null id
                        // stops validation with 4012 naming id.
                        for (int i = 0; i < actionBean.getJSONArray(actionField.getName()).length(); i++) {
                            JSONObject actionJSON = actionBean.getJSONArray(actionField.getName()).getJSONObject(i);
                            if (actionJSON.has("id") && !actionJSON.isNull("id")) {
                                throw new SDPAPIException(4012, "id");
                            }
                        }
                    } else {
                        JSONObject actionJSON = actionBean.getJSONObject(actionField.getName());
                        if (actionJSON.has("id") && !actionJSON.isNull("id")) {
                            throw new SDPAPIException(4012, "id");
                        }
                    }
                }
                // sub_type is required for every action that has a type, and a missing one fails
                // with 4012.
                if (actionBean.getSubActionType() == null) {
                    throw new SDPAPIException(4012, "sub_type");
                }

                WorkFlowConfig.ActionType.SubActionType subActionType = WorkFlowConfig.ActionType.SubActionType.getValueForString(actionBean.getSubActionType());

                // The parsed sub type must be one that the action type lists as allowed; any other
                // fails with 4001 on sub_type.
                if (!type.getAllowedSubActionTypes().contains(subActionType)) {
                    throw new SDPAPIException(4001, "sub_type");
                }
                // Per-type checks come last, so they can rely on the detail field being present
                // and on sub_type being known and allowed.
                validateAction(actionBean, type, diff, apiRequest);
            }
        }
        return isValid;
    }

    /**
     * For sub-requests, ruleid is accepted here without the inherited check. Every other field,
     * and ruleid on a top-level request, goes through the inherited check.
     */
    @Override
    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        if ("ruleid".equals(field.getName()) && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isSubRequest()) {
            return true; // ruleid is present in the sub-rule action_details payload, so it is skipped here
        }
        return super.doInternalFieldCheck(field, oper, currentBean);
    }

    /**
     * Loads the action meta at most once per request into the shared transient object, then runs
     * the check for the action type. The entity handler is cast to WFActionHandler, which supplies
     * the input for the meta. When that input is null no meta is stored, and the field update
     * checks that read the meta output depend on it being set here first.
     */
    public void validateAction(WFActionBean actionBean, WorkFlowConfig.ActionType type, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
        if (transObj.getActionMeta() == null) {
            APIHandler handler = apiRequest.entity.getHandlerInstance();
            JSONObject inputData = ((WFActionHandler) handler).getInputDataForActionMeta(apiRequest, type);
            if (inputData != null) {
                // The meta is stored as a pair of the action type and a holder built for the
                // action's module entity, and its output is loaded at once.
                transObj.setActionMeta(Pair.of(type, new WorkFlowMetaHolder(Entity.getByName(actionBean.getModuleName()), inputData)));
                transObj.getActionMeta().loadMetaOutput();
            }
        } else if (transObj.getActionMeta().getMetaInfoURL() != null && transObj.getActionMeta().getMetaOutput() == null) { //meta output not loaded yet
            transObj.getActionMeta().loadMetaOutput();
        }
        // On create the diff is null, so every type is checked. On update a type is checked only
        // when its detail field is in the diff, except notifications, which are checked on every
        // pass. Types without a case here add no checks.
        if (diff == null || diff.containsKey(type.getActionAPIName()) || WorkFlowConfig.ActionType.NOTIFICATION == type) {
            switch (type) {
                case SCRIPT:
                // SCRIPT and EXECUTE_CLASS share one method, which tests the command only for
                // SCRIPT.
                case EXECUTE_CLASS:
                    validateScriptAction(type, actionBean, diff, apiRequest);
                    break;
                case NEGATE:
                    validateNegateAction(actionBean, diff, apiRequest);
                    break;
                case NOTIFICATION:
                    validateNotificationAction(actionBean, diff, apiRequest);
                    break;
                case WEBHOOK:
                    validateWebhookAction(actionBean, diff, apiRequest);
                    break;
                case CUSTOM_FUNCTION:
                    validateCustomFunctionAction(actionBean, diff, apiRequest);
                    break;
                case FIELD_UPDATE:
                    validateFieldUpdateActions(actionBean, diff, apiRequest);
                    break;
                case SUB_RULES:
                    validateSubRulesActions(actionBean, diff, apiRequest);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only SCRIPT actions that have a command are tested. The command must pass the executor file
     * check; otherwise a warning is logged and 4001 is raised against script_action.command with a
     * localized message key. EXECUTE_CLASS actions and scripts without a command pass through.
     */
    public void validateScriptAction(WorkFlowConfig.ActionType type, WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if (type == WorkFlowConfig.ActionType.SCRIPT && actionBean.getScriptActionCommand() != null) {
            String executor_file = actionBean.getScriptActionCommand();
            if (!CommonUtil.getInstance().isValidExecutorFile(executor_file)) {
                LOGGER.log(Level.WARNING, "Only text files with no spaces in file name are allowed as script input. The actual script command has to be written inside the text file and place it in integration/custom_scripts/executor_files folder");
                throw new SDPAPIException("api.customschedules.invalid.executor_file", 4001, "script_action.command");
            }
        }
    }

    public void validateNegateAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
    }

    /**
     * The per-recipient limit comes from the global configuration as a string and is parsed on
     * each call, so a non-numeric setting throws NumberFormatException. TO must hold at least one
     * address and at most the limit, and CC at most the limit. For example, with a limit of 50, 51
     * TO addresses fail against notify_to, while an empty CC list passes.
     */
    public void validateNotificationAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        WFNotificationBean notificationAction = actionBean.getNotificationAction();
        if (notificationAction != null) {
            String max_count_str = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Notification_Limitation", "Users_Count_Per_Notification");
            Integer max_count = Integer.parseInt(max_count_str);
            if (notificationAction.getTotalEmailCountInTO() <= 0) {
                throw new SDPAPIException("common.select.users.msg", 4012, "notification_action.notify_to");
            }

            if (notificationAction.getTotalEmailCountInTO() > max_count) {
                throw new SDPAPIException("api.max.limit.exceeded", new Integer[]{max_count}, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "notification_action.notify_to");
            }
            if (notificationAction.getTotalEmailCountInCC() > max_count) {
                throw new SDPAPIException("api.max.limit.exceeded", new Integer[]{max_count}, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "notification_action.notify_cc");
            }

        }

        // The recipient and template checks run after the count checks, so a count failure is
        // reported before any invalid recipient.
        validateNotificationRecipients(diff, apiRequest, notificationAction, actionBean.getModuleName());
        validateNotificationTemplate(diff, apiRequest, notificationAction, actionBean);
    }

    /**
     * Checks only templates given by id. The template must exist, and the MODULE of its
     * NotificationContent row must match the extended module when one is set, otherwise the
     * module, ignoring case. A template without an id passes unchecked; an action with neither
     * module name still needs the template to exist but skips the module comparison.
     */
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, WFActionBean actionBean) throws Exception {
        String module = actionBean.getModuleName(); //ACCOUNTS, SKILL etc
        String extended_module = actionBean.getExtendedModuleName(); // COMPUTER, LICENSE etc

        if (notificationAction.getNotificationTemplate() != null && notificationAction.getNotificationTemplate().has("id")) {
            DataObject tempDO = NotificationFactory.getInstance().getNotificationDetails(notificationAction.getNotificationTemplate().getLong("id"));
            if (tempDO == null) {
                throw new SDPAPIException(4001, "notification_action.notification_template");
            }
            // The extended module takes priority: when it is set, the plain module is not
            // compared, so a template whose MODULE matches only the parent module is refused. A
            // missing content row fails the same way as a mismatch.
            if (extended_module != null) {
                Row notificationRow = tempDO.getRow("NotificationContent");
                if (notificationRow == null || !notificationRow.getString("MODULE").equalsIgnoreCase(extended_module)) {
                    throw new SDPAPIException(4001, "notification_action.notification_template");
                }
            } else if (module != null) {
                Row notificationRow = tempDO.getRow("NotificationContent");
                if (notificationRow == null || !notificationRow.getString("MODULE").equalsIgnoreCase(module)) {
                    throw new SDPAPIException(4001, "notification_action.notification_template");
                }
            }
        }
    }

    /**
     * The action's custom function id is kept as a string and parsed to a long, so a non-numeric
     * id throws NumberFormatException. The function must have function_type customaction and
     * return_type Map, compared exactly; anything else raises 4001 with no field name.
     */
    public void validateCustomFunctionAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        JSONObject customFunctionObj = CustomFunctionUtil.getCustomFunctionByID(Long.parseLong(actionBean.getCustomFunctionDetailId()));
        if (!("customaction".equals(customFunctionObj.getString("function_type")) && "Map".equals(customFunctionObj.getString("return_type")))) {
            throw new SDPAPIException(4001);
        }
    }

    /**
     * Compares the trigger module name with the module stored on the referenced webhook, ignoring
     * case, and raises 4001 on a mismatch. The webhook id, the module object and the module name
     * are read with strict getters, so a missing key throws JSONException.
     */
    public void validateWebhookAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        JSONObject webhookObj = actionBean.getJSONObject("webhook");
        JSONObject module = actionBean.getJSONObject("module");

        String triggerModule = module.getString("name");
        Long webhookID = webhookObj.getLong("id");

        JSONObject webhookData = IntegrationUtil.getInstance().getServiceAction(webhookID);
        String webhookModule = webhookData.getString("module");

        if (!triggerModule.equalsIgnoreCase(webhookModule)) {
            throw new SDPAPIException(4001);
        }
    }

    /**
     * Validates field update entries in array order and records each accepted name and value in
     * validatedFieldMap, so each entry sees only the entries before it. This makes order matter
     * for depends_on: if b depends on a, the order a, b passes, while b, a fails b with a
     * dependency violation when b has a non-null value. A repeated name raises
     * DUPLICATE_VALUE_PROVIDED before the repeat is validated.
     */
    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();

        Map<String, Object> validatedFieldMap = new HashMap<String, Object>();

        WFActionTransientObject actionObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // Inside a sub rule, four field updates in a conditional_action fail with
        // MAX_LENGTH_EXCEEDED on field_update before any entry is checked.
        if (actionObj.getIsSubRuleAction() && "conditional_action".equals(actionBean.getSubActionType())) { //if subrule action adding more than 3 values in conditional action
            if (fieldUpdateArr.length() > 3) {
                throw new SDPAPIException("api.max.limit.exceeded", Integer.valueOf(3), APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "field_update");
            }
        }

        for (int i = 0; i < fieldUpdateArr.length(); i++) {
            // Each entry is cast to EntityBeanObject, so the array must hold bean objects rather
            // than plain JSONObjects.
            EntityBeanObject bean = (EntityBeanObject) fieldUpdateArr.getJSONObject(i);
            // The target entity is the extended module's entity when the bean has an extended
            // module whose name resolves; otherwise it is the module's entity.
            Entity actionModule = actionBean.getExtendedModule() != null && Entity.getByName(actionBean.getExtendedModuleName()) != null ? Entity.getByName(actionBean.getExtendedModuleName()) : Entity.getByName(actionBean.getModuleName());
            String fieldName = bean.optString("name");
            Object fieldValue = bean.opt("value");
            if (validatedFieldMap.containsKey(fieldName)) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", fieldName);
                throw new SDPAPIException(APICodes.CodeEnum.DUPLICATE_VALUE_PROVIDED.getCode(), "field_update.name", messageObject);
            }
            // A read-only view is passed so the callees can read earlier entries without adding to
            // the map. The current entry is added only after its own checks pass.
            validateFieldUpdateAction(actionModule, bean, diff, apiRequest, Collections.unmodifiableMap(validatedFieldMap));
            validatedFieldMap.put(fieldName, fieldValue);
        }
    }

    /*
    @param bean : {name:fieldname,value:"value"}
     */

    public void validateFieldUpdateAction(Entity actionModule, EntityBeanObject bean, Map<String, FieldDiff> diff, APIRequest apiRequest, Map<String, Object> validatedFieldMap) throws Exception {
        // name and value are read strictly, so an entry missing either key throws JSONException. A
        // JSON null value is allowed and is handled by the value checks, and update_config is
        // optional.
        String fieldName = bean.getString("name");
        JSONObject updateConfig = bean.optJSONObject("update_config");
        Object fieldValue = bean.get("value");

        WFActionTransientObject actionObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // Resolves the field name against the meta output loaded by validateAction, so that meta
        // must already be in the transient object. A name that the meta does not allow, or that
        // the entity does not have, yields null and 4001 carrying field_key.
        Pair<Field, JSONObject> pairObj = isValidField(fieldName, fieldName, actionModule, (JSONObject) actionObj.getActionMeta().getMetaOutput(), validatedFieldMap);
        if (pairObj != null) {
            Field f = pairObj.getLeft();
            JSONObject metaObject = pairObj.getRight();

            // JSONObject.NULL.equals is true for both Java null and JSON null, so a missing or
            // null update_config skips the config check but still reaches the value check.
            if (!JSONObject.NULL.equals(updateConfig)) {
                validateFieldUpdateConfig(fieldName, actionModule, fieldValue, updateConfig, f, metaObject);
            }

            validateFieldValue(fieldName, actionModule, fieldValue, f, metaObject, validatedFieldMap, updateConfig);
        } else {
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            throw new SDPAPIException(4001, "field_update.name", messageObject);
        }
    }

    /**
     * @param fieldName
     * @param moduleEntity
     * @param fieldValue
     * @param f
     * @param metaObject
     * @throws Exception Checks if field value is null/dollar/array. Only null or an empty array are allowed for collection fields
     *                   with "remove_all" update_config. Otherwise the field value type, the constraints and href are validated.
     */
    public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap, JSONObject updateConfig) throws Exception {
        // Chooses one check by the value's text form, in this order: a $( ) expression, a ${old.}
        // reference, a remove_all update on an array field, and otherwise the full type,
        // constraint and lookup checks. Only the last branch applies constraints, so expression
        // values skip max_length, mandatory and the rest.
        if (String.valueOf(fieldValue).startsWith("$(") && String.valueOf(fieldValue).endsWith(")")) {
            // A $( ) expression needs workflow rule support for the module and must be accepted by
            // it as a value for this field; failing either gives 4001 with field_key.
            if ((!WorkFlowRuleUtil.getInstance(moduleEntity.getName()).isPresent()) || (!WorkFlowRuleUtil.getInstance(moduleEntity.getName()).get().isValidDollarVarForFieldUpdate(f, fieldValue.toString()))) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", fieldName);
                throw new SDPAPIException(4001, "field_update.value", messageObject);
            }
        } else if (String.valueOf(fieldValue).startsWith("${old.") && String.valueOf(fieldValue).endsWith("}")) {
            // A ${old.} reference must resolve, through the module's workflow rule util, to a
            // field with the same name as the one being updated, so a field can only be set from
            // its own previous value. An unresolved reference, or a module without support, fails.
            Field field = WorkFlowRuleUtil.getInstance(moduleEntity.getName()).map(util -> util.getField(WorkFlowRuleUtil.removeParenthesis(String.valueOf(fieldValue)), moduleEntity, moduleEntity)).orElse(null);
            if (field == null || !f.getName().equals(field.getName())) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", fieldName);
                throw new SDPAPIException(4001, "field_update.value", messageObject);
            }
        } else if ((f.isCollection() || f.getFieldType() == FieldType.JSONARRAY) && !JSONObject.NULL.equals(updateConfig) && "remove_all".equals(updateConfig.optString("operation"))) {
            if (!JSONObject.NULL.equals(fieldValue)) {
                if (!"[]".equals(String.valueOf(fieldValue))) {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("field_key", fieldName);
                    throw new SDPAPIException(4001, "field_update.value", messageObject);
                }
            }
        } else {
            validateFieldValueType(fieldName, moduleEntity, fieldValue, f, metaObject, validatedFieldMap);
            validateFieldValueConstraints(fieldName, moduleEntity, fieldValue, f, metaObject,validatedFieldMap);
            // A lookup through the meta's href runs only for non-null values, when the meta has
            // href or alias_entities, and when the field is an identifier, a reference, a
            // selectable dynamic field or a collection.
            if ((metaObject.has("href") || metaObject.has("alias_entities")) && !JSONObject.NULL.equals(fieldValue) && (f.isIdentifier() || f.getRefEntity() != null || (f.isDynamicField() && f.isSelectable()) || f.isCollection())) {
                boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
                HashMap<String, Object> aliasEntityMap = new HashMap<String, Object>();
                // Array fields are parsed from the value's text and single values are wrapped in a
                // one-element array, so the loop below handles both alike.
                JSONArray arrVal = isArrayTypeField ? new JSONArray(fieldValue.toString()) : new JSONArray().put(fieldValue);
                int arrLen = arrVal.length();
                for (int i = 0; i < arrLen; i++) {
                    // Null elements, and placeholders starting with ${ or $(, are not looked up.
                    if (!JSONObject.NULL.equals(arrVal.get(i)) && !(String.valueOf(arrVal.get(i)).startsWith("${") || String.valueOf(arrVal.get(i)).startsWith("$("))){
                        String aliasEntName = f.getEntity().getName();
                        // An element that parses as a JSON object may name an alias_entity. That
                        // key is removed and the element is replaced, so the lookup sees only the
                        // remaining keys. Elements that are not objects keep the field's own
                        // entity name, and the parse failure is ignored.
                        try {
                            JSONObject jsonvalue = new JSONObject(arrVal.get(i).toString());
                            aliasEntName = (jsonvalue.has("alias_entity") && !jsonvalue.isNull("alias_entity")) ? jsonvalue.getString("alias_entity") : aliasEntName;
                            jsonvalue.remove("alias_entity");
                            arrVal.put(i, jsonvalue);
                        } catch (Exception e) {
                        }
                        // Elements are grouped by entity name. For example,
                        // [{"id":5},{"id":7,"alias_entity":"x"}] becomes one group under the
                        // field's entity and one under x, each an array. For a single-valued field
                        // the map holds just the one value.
                        if (isArrayTypeField) {
                            JSONArray aliasValArr = aliasEntityMap.containsKey(aliasEntName) ? (JSONArray) aliasEntityMap.get(aliasEntName) : new JSONArray();
                            aliasValArr.put(arrVal.get(i));
                            aliasEntityMap.put(aliasEntName, aliasValArr);
                        } else {
                            aliasEntityMap.put(aliasEntName, arrVal.get(i));
                        }
                    }
                }
                if (!aliasEntityMap.isEmpty()) {
                    for (String aliasEntityName : aliasEntityMap.keySet()) {
                        Field apiField = f;
                        JSONObject aliasMetaObject = metaObject;
                        // The field's own entity is looked up through the referenced entity's
                        // identifier field, or through the field itself when it has no reference.
                        // Any other entity must be listed under alias_entities in the meta, and
                        // then its identifier field and its own meta are used; an unlisted alias
                        // fails with 4001.
                        if (aliasEntityName.equals(f.getEntity().getName())) {
                            apiField = (f.getRefEntity() != null) ? f.getRefEntity().getIdentifierField() : f; //get identifier eg: location-> Name
                        } else {
                            if (metaObject.has("alias_entities") && metaObject.getJSONObject("alias_entities").has(aliasEntityName)) {
                                apiField = Entity.getByName(aliasEntityName).getIdentifierField();
                                aliasMetaObject = metaObject.getJSONObject("alias_entities").getJSONObject(aliasEntityName);
                            } else {
                                JSONObject messageObject = new JSONObject();
                                messageObject.put("field_key", fieldName);
                                throw new SDPAPIException(4001, "field_update.value", messageObject);
                            }
                        }
                        // One list call is made for each entity group.
                        validateFieldValueUsingHREF(fieldName, moduleEntity, aliasEntityMap.get(aliasEntityName), apiField, f, aliasMetaObject, validatedFieldMap);
                    }
                }
            }
        }
    }

    /**
     * @param fieldName
     * @param moduleEntity
     * @param fieldValue
     * @param apiField
     * @param f
     * @param metaObject
     * @throws Exception If the GET call is not successful, validation is assumed as success
     */
    protected void validateFieldValueUsingHREF(String fieldName, Entity moduleEntity, Object fieldValue, Field apiField, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        // Runs a list call built from the meta's href. The value fails when the result has no
        // rows, or, for a collection, when the row count differs from the number of values given.
        // An unsuccessful call, or a null output, leaves the value accepted.
        InternalAPICallDetail.GetListAPICallBuilder builder = constructAPICallBuilder(apiField, f, fieldValue, metaObject, validatedFieldMap);
        InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
        if (result.isAPICallSuccessfull()) {
            JSONObject resultObj = new JSONObject();
            // An array output is wrapped under the request's entity or relationship name, so both
            // output shapes are read as one object.
            if (result.getOutputData() instanceof JSONObject[]) {
                resultObj.put(result.getApiRequest().getEntityOrRelationshipName(), new JSONArray(result.getOutputData()));
            } else {
                resultObj = (JSONObject) result.getOutputData();
            }
            if (resultObj != null) {
                String key = "";
                // Picks the result key equal to the field's name. When none matches, the loop ends
                // holding the last key it visited, and that key's array is read.
                Iterator itr = resultObj.keys();
                while (itr.hasNext()) {
                    key = (String) itr.next();
                    if (f.getName().equals(key)) {
                        break;
                    }
                }
                JSONArray resultArr = resultObj.getJSONArray(key);
                if (resultArr != null && resultArr.length() > 0) {
                    // Example: a collection value with three ids that matches only two rows fails
                    // with 4001 carrying field_key. For single values, any non-empty result
                    // passes.
                    if (f.isCollection()) {
                        JSONArray valArr = new JSONArray(String.valueOf(fieldValue));
                        if (valArr.length() != resultArr.length()) {
                            JSONObject messageObject = new JSONObject();
                            messageObject.put("field_key", fieldName);
                            throw new SDPAPIException(4001, "field_update.value", messageObject);
                        }
                    }
                } else {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("field_key", fieldName);
                    throw new SDPAPIException(4001, "field_update.value", messageObject);
                }
            }
        }
    }

    /**
     * @param fieldName
     * @param moduleEntity
     * @param fieldValue
     * @param f
     * @param metaObject
     * @throws Exception (constraints:objects in meta output) Checks number_only,exact_length,max_length,maxValues,mandatory,depends_on
     */
    protected void validateFieldValueConstraints(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        // Walks the constraint paths from getConstraintsList and passes each one found in the meta
        // to validateConstraint. A path found as a direct key uses the meta itself; a dotted path
        // is followed down to its parent object, with missing levels replaced by an empty object.
        // For example, constraints.max_length with meta {constraints:{max_length:10}} checks
        // max_length against the constraints object. A null meta skips all constraints.
        List<String> constraints = getConstraintsList(fieldName, f, metaObject);
        if (metaObject != null) {
            JSONObject constraintObject = new JSONObject();
            for (String constraint : constraints) {
                String constraintName = constraint;
                if (metaObject.has(constraint) && !metaObject.isNull(constraint)) {
                    constraintObject = metaObject;
                } else if (constraint.indexOf(".") > 0) {    // resolving nested constraint path, e.g. constraints.exact_length
                    String[] tokens = constraint.split("\\.");
                    constraintObject = metaObject;
                    for (int i = 0; i <= tokens.length - 2; i++) {
                        constraintObject = (constraintObject.has(tokens[i]) && !constraintObject.isNull(tokens[i])) ? constraintObject.getJSONObject(tokens[i]) : new JSONObject();
                    }
                    constraintName = tokens[tokens.length - 1];
                }
                if (constraintObject.has(constraintName)) {
                    validateConstraint(fieldName, moduleEntity, fieldValue, f, constraintObject, constraintName, validatedFieldMap);
                }
            }
        }
    }

    /**
     * Applies one named constraint from constraintObject to the value and, on failure, throws the
     * matching API code with field_key in the message. Array fields are measured by element count
     * after parsing the value's text, other fields by the length of the value's text. A null
     * constraint name does nothing, as do names without a case.
     */
    protected void validateConstraint(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject constraintObject, String constraintName, Map<String, Object> validatedFieldMap) throws Exception {
        if (constraintName != null) {
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
            switch (constraintName) {
                case "exact_length":
                    if (!JSONObject.NULL.equals(fieldValue)) {
                        // Example: with exact_length 4, the value ABCD passes and ABC fails; for
                        // an array field, [1,2,3,4] passes.
                        int lengthVal = constraintObject.getInt("exact_length");
                        if (isArrayTypeField && new JSONArray(fieldValue.toString()).length() != lengthVal) {
                            throw new SDPAPIException(APICodes.CodeEnum.EXACT_LENGTH_NOT_MATCHED.getCode(), "field_update.value", messageObject);
                        } else if (!isArrayTypeField && fieldValue.toString().length() != lengthVal) {
                            throw new SDPAPIException(APICodes.CodeEnum.EXACT_LENGTH_NOT_MATCHED.getCode(), "field_update.value", messageObject);
                        }
                    }
                    break;
                case "max_length":
                    if (!JSONObject.NULL.equals(fieldValue)) {
                        // max_length is an upper bound using the same measure, and JSON null
                        // values skip both length checks.
                        int lengthVal = constraintObject.getInt("max_length");
                        if (isArrayTypeField && new JSONArray(fieldValue.toString()).length() > lengthVal) {
                            throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "field_update.value", messageObject);
                        } else if (!isArrayTypeField && fieldValue.toString().length() > lengthVal) {
                            throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "field_update.value", messageObject);
                        }
                    }
                    break;
                case "number_only":
                    if (!JSONObject.NULL.equals(fieldValue)) {
                        Boolean numberOnly = constraintObject.getBoolean("number_only");
                        // number_only applies to single values only and accepts one or more ASCII
                        // digits, so -5, 1.5 and an empty text fail when the flag is true.
                        if (!isArrayTypeField && numberOnly && !(fieldValue.toString().matches("[0-9]+"))) {
                            throw new SDPAPIException(APICodes.CodeEnum.VALUE_NOT_NUMBER.getCode(), "field_update.value", messageObject);
                        }
                    }
                    break;
                case "mandatory":
                    Boolean isMandatory = constraintObject.getBoolean("mandatory");
                    // A JSON null value is rejected where the field is mandatory.
                    if (isMandatory && JSONObject.NULL.equals(fieldValue)) {
                        throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(), "field_update.value", messageObject);
                    }

                    break;
                case "depends_on":
                    // depends_on only requires that the named field appears among the field
                    // updates validated before this one, and only for a non-null value; it does
                    // not compare values here. The dependency's value is used later, in the
                    // lookup's search criteria.
                    String depends_on_field = constraintObject.getString("depends_on");
                    if (validatedFieldMap != null && !JSONObject.NULL.equals(fieldValue) && !validatedFieldMap.containsKey(depends_on_field)) {
                        throw new SDPAPIException(APICodes.CodeEnum.DEPENDENCY_VIOLATION.getCode(), "field_update.name", messageObject);
                    }
                    break;
                case "maxValues":
                    // maxValues limits the element count of array fields only. The reassigned
                    // fieldValue is local and is not seen by the caller.
                    if (!JSONObject.NULL.equals(fieldValue)) {
                        if (isArrayTypeField) {
                            int maxValues = constraintObject.getInt("maxValues");
                            fieldValue = new JSONArray(fieldValue.toString());
                            if (((JSONArray) fieldValue).length() > maxValues) {
                                throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTION_SELECTION_LIMIT_EXCEEDED.getCode(),"field_update.value" ,messageObject);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * @param fieldName
     * @param f
     * @param metaObject
     * @return (constraints:objects in meta output) number_only,exact_length,max_length,maxValues,mandatory,depends_on
     * @throws Exception
     */

    protected ArrayList<String> getConstraintsList(String fieldName, Field f, JSONObject metaObject) throws Exception {
        ArrayList<String> constraints = new ArrayList<String>();
        constraints.add("constraints.exact_length");
        constraints.add("constraints.max_length");
        constraints.add("constraints.number_only");
        constraints.add("constraints.maxValues");
        constraints.add("mandatory");
        constraints.add("depends_on");

        return constraints;
    }

    /**
     * @param currentName  name still to be resolved against the meta, e.g. compadre.name
     * @param fieldName    final API field name, e.g. compadre.name
     * @param fieldEntity  Module entity
     * @param fieldMeta    Meta information/limitation based on href
     * @return Checks if field with given name is allowed by the meta and present in entity. If so, returns field object with its meta.
     */
    public Pair<Field, JSONObject> isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta, Map<String, Object> validatedFieldMap) {
        // Delegates to the meta walk. Subclasses can override this to apply their own rules, with
        // the earlier field updates available in the map.
        return validateFieldBasedOnMeta(currentName, fieldName, fieldEntity, fieldMeta);
    }

    /**
     * @param currentName
     * @param fieldName
     * @param fieldEntity
     * @param fieldMeta
     * @return Checks only if last relation's field is allowed during WF action.
     */
    private Pair<Field, JSONObject> validateFieldBasedOnMeta(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta) {
        String[] tokens = currentName.split("\\.");
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            token.append(tokens[i]);
            // For example, site.name with meta {site:{}}: site matches at the second-to-last
            // token, so an identifier field site.name is returned with the site meta. A
            // non-identifier falls through and needs a site.name key.
            if (fieldMeta.has(token.toString())) {
                JSONObject metaObject = fieldMeta.getJSONObject(token.toString());
                if (i == tokens.length - 1) {
                    Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                    return (field != null) ? Pair.of(field, metaObject) : null;
                } else {
                    JSONObject subMeta = fieldMeta.getJSONObject(token.toString());
                    if (subMeta.has("fields") && subMeta.getJSONObject("fields") != null) {
                        StringBuilder newToken = new StringBuilder();
                        for (int j = i + 1; j < tokens.length; j++) {
                            newToken.append(j == tokens.length - 1 ? tokens[j] : tokens[j] + ".");
                        }
                        // Example: udf.code with meta {udf:{fields:{code:{}}}} recurses with code
                        // against the nested fields, while the entity field is still resolved by
                        // the full name udf.code.
                        return validateFieldBasedOnMeta(newToken.toString(), fieldName, fieldEntity, subMeta.getJSONObject("fields"));
                    } else if (i == tokens.length - 2) { //if second last field is present in meta. then last is validated only against entity, else null;
                        Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
                        if (field != null) {
                            if (field.isIdentifier()) {
                                return Pair.of(field, metaObject);
                            } else {
                                // A non-identifier field moves on to the next token. Since
                                // continue skips the separator append below, the dot is added
                                // here.
                                token.append(".");
                                continue;
                            }
                        } else {
                            return null;
                        }
                    }
                }
            }
            // An unmatched prefix keeps growing, so the next pass tests a combined key such as
            // a.b.
            token.append(".");
        }
        return null;
    }

    /**
     * @param diff
     * @param apiRequest
     * @param notificationAction
     * @param module
     * @throws Exception
     *                   Validates entered users, org roles and placeholders. Status of the users should be active.
     */
    protected void validateNotificationRecipients(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, String module) throws Exception {
        // Collects invalid entries for each recipient kind and list, then reports only the first:
        // TO before CC, and within each list placeholders, then users, then org roles. A null
        // notification action passes.
        if (notificationAction != null) {
            JSONArray invalidTOUsers = new JSONArray();
            JSONArray invalidCCUsers = new JSONArray();
            if (notificationAction.getTOUsers() != null && notificationAction.getTOUsers().length() > 0) {
                JSONArray toUsers = notificationAction.getTOUsers();
                invalidTOUsers = getInvalidNotificationUsers(toUsers);
            }
            if (notificationAction.getCCUsers() != null && notificationAction.getCCUsers().length() > 0) {
                JSONArray ccUsers = notificationAction.getCCUsers();
                invalidCCUsers = getInvalidNotificationUsers(ccUsers);
            }
            JSONArray invalidTOOrgRoles = new JSONArray();
            JSONArray invalidCCOrgRoles = new JSONArray();
            if (notificationAction.getTOOrgRoles() != null && notificationAction.getTOOrgRoles().length() > 0) {
                JSONArray toRoles = notificationAction.getTOOrgRoles();
                invalidTOOrgRoles = getInvalidNotificationOrgRoles(toRoles);
            }
            // The CC role and placeholder lists are passed on without an emptiness check; the
            // helpers return an empty array for empty input.
            if (notificationAction.getCCOrgRoles() != null) {
                JSONArray ccRoles = notificationAction.getCCOrgRoles();
                invalidCCOrgRoles = getInvalidNotificationOrgRoles(ccRoles);
            }

            JSONArray invalidToPlaceHolders = new JSONArray();
            JSONArray invalidCCPlaceHolders = new JSONArray();
            if (notificationAction.getTOPlaceholders() != null) {
                JSONArray toPlaceholders = notificationAction.getTOPlaceholders();
                invalidToPlaceHolders = getInvalidNotificationPlaceHolders(toPlaceholders);
            }
            if (notificationAction.getCCPlaceholders() != null) {
                JSONArray ccPlaceholders = notificationAction.getCCPlaceholders();
                invalidCCPlaceHolders = getInvalidNotificationPlaceHolders(ccPlaceholders);
            }
            if (invalidToPlaceHolders.length() > 0 || invalidTOUsers.length() > 0 || invalidTOOrgRoles.length() > 0) {
                if (invalidToPlaceHolders.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_to.notify_placeholders");
                } else if (invalidTOUsers.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_to.notify_users");
                } else if (invalidTOOrgRoles.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_to.notify_org_roles");
                }
            }
            if (invalidCCPlaceHolders.length() > 0 || invalidCCUsers.length() > 0 || invalidCCOrgRoles.length() > 0) {
                if (invalidCCPlaceHolders.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_cc.notify_placeholders");
                } else if (invalidCCUsers.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_cc.notify_users");
                } else if (invalidCCOrgRoles.length() > 0) {
                    throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_cc.notify_org_roles");
                }
            }
        }
    }

    /**
     * A user is invalid when the cache holds no data object with an SDUser table for its id, or
     * when the stored STATUS is not ACTIVE in any letter case. Entries without an id key are
     * skipped, and a present id must be numeric, since getLong throws otherwise.
     */
    protected JSONArray getInvalidNotificationUsers(JSONArray notificationUsers) throws Exception {
        JSONArray invalidUsers = new JSONArray();
        if (notificationUsers != null && notificationUsers.length() > 0) {
            for (int i = 0; i < notificationUsers.length(); i++) {
                JSONObject user = notificationUsers.getJSONObject(i);
                if (user.has("id") && !JSONObject.NULL.equals(user.getLong("id"))) {
                    DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(user.getLong("id"));
                    if (userDO != null && userDO.containsTable("SDUser")) {
                        String status = (String) userDO.getFirstValue("SDUser", "STATUS");
                        if (!status.equalsIgnoreCase("ACTIVE")) {
                            invalidUsers.put(user);
                        }
                    } else {
                        invalidUsers.put(user);
                    }
                }
            }
        }
        return invalidUsers;
    }

    /**
     * Ids 1 and 2 are accepted without a lookup. Any other role counts as invalid when the
     * display-name lookup gives back the id itself as text, for example id 42 yielding 42; any
     * other name marks it valid. Each entry must have a numeric id.
     */
    protected JSONArray getInvalidNotificationOrgRoles(JSONArray notificationOrgRoles) throws Exception {
        JSONArray invalidOrgRoles = new JSONArray();
        if (notificationOrgRoles != null && notificationOrgRoles.length() > 0) {
            for (int i = 0; i < notificationOrgRoles.length(); i++) {
                JSONObject role = notificationOrgRoles.getJSONObject(i);
                if (role.getLong("id") != 1L && role.getLong("id") != 2L && RoleUtils.getInstance().getRoleDisplayNameFromId(role.getLong("id")).equals(role.getLong("id") + "")) {
                    invalidOrgRoles.put(role);
                }
            }
        }
        return invalidOrgRoles;
    }

    /**
     * A placeholder is invalid when no DISPLAY_NAME is found for its id; entries without an id key
     * are skipped.
     */
    protected JSONArray getInvalidNotificationPlaceHolders(JSONArray notificationPlaceHolders) throws Exception {
        JSONArray invalidPlaceHolders = new JSONArray();
        if (notificationPlaceHolders != null && notificationPlaceHolders.length() > 0) {
            for (int i = 0; i < notificationPlaceHolders.length(); i++) {
                JSONObject placeholder = notificationPlaceHolders.getJSONObject(i);
                if (placeholder.has("id") && !JSONObject.NULL.equals(placeholder.getLong("id")) && ServiceDeskUtil.getInstance().getPlaceHolderName(placeholder.getLong("id"), "DISPLAY_NAME") == null) {
                    invalidPlaceHolders.put(placeholder);
                }
            }
        }
        return invalidPlaceHolders;
    }

    /**
     * Merges the search criteria for the value with any criteria already in the list info taken
     * from the href. An existing single criterion object is wrapped into a new array ahead of the
     * new ones, an existing array is appended to in place, and with none the new array is set
     * directly. row_count is then fixed at 100, so each lookup asks for at most 100 rows.
     */
    protected JSONObject getListInfoForFieldValueValidation(JSONObject listInfoObject, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        JSONArray searchCritArr = getSearchCriteriaForHrefValidation(listInfoObject, apiField, originalField, fieldValue, metaObject, validatedFieldMap);
        if (searchCritArr != null) {
            if (listInfoObject != null && listInfoObject.has("search_criteria")) {
                JSONArray scArr = new JSONArray();
                if (listInfoObject.get("search_criteria") instanceof JSONObject) {
                    scArr.put(listInfoObject.getJSONObject("search_criteria"));
                    for (int i = 0; i < searchCritArr.length(); i++) {
                        scArr.put(searchCritArr.get(i));
                    }
                } else if (listInfoObject.get("search_criteria") instanceof JSONArray) {
                    scArr = listInfoObject.getJSONArray("search_criteria");
                    for (int i = 0; i < searchCritArr.length(); i++) {
                        scArr.put(searchCritArr.get(i));
                    }
                }
                listInfoObject.put("search_criteria", scArr);
            } else {
                listInfoObject = (listInfoObject != null ? listInfoObject : new JSONObject());
                listInfoObject.put("search_criteria", searchCritArr);
            }
        }
        listInfoObject.put("row_count", 100);
        return listInfoObject;
    }

    /**
     * Builds the lookup criteria. The first criterion is on the API field, named name for dynamic
     * fields. It uses values when the original field is a collection or multi-select and the value
     * text is a bracketed array, otherwise value. Example: a single value 12 gives {field:<field
     * name>, value:12, condition:is, logical_operator:and}.
     */
    protected JSONArray getSearchCriteriaForHrefValidation(JSONObject listInfoObject, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        JSONArray searchCritArr = new JSONArray();
        JSONObject searchCriteria = new JSONObject();

        searchCriteria.put("field", apiField.isDynamicField() ? "name" : apiField.getName());
        if ((fieldValue.toString().startsWith("[") && fieldValue.toString().endsWith("]")) && (originalField.isCollection() || FieldType.MULTI_SELECT == originalField.getFieldType())) {
            fieldValue = new JSONArray(fieldValue.toString());
            searchCriteria.put("values", fieldValue);
        } else {
            searchCriteria.put("value", fieldValue);
        }
        searchCriteria.put("condition", "is");
        searchCriteria.put("logical_operator", "and");

        searchCritArr.put(searchCriteria);

        /**
         * Adding search criteria for fields which are constrained by a depends_on field, using the already validated value of that field.
         */
        if (metaObject != null && metaObject.has("depends_on") && !metaObject.isNull("depends_on") && !apiField.isDynamicField()) {
            String dependsOn = metaObject.getString("depends_on");//getting depends on field name
            Entity fieldEntity = originalField.getEntity();
            Entity referEntity = originalField.getRefEntity();
            Field dependsOnField = EntityFields.getFieldByName(fieldEntity, dependsOn);//getting depends on field as field object
            Entity dependsOnFieldRefEntity = dependsOnField.getRefEntity();//getting refer entity of depends on field

            // The second criterion filters the referenced records by the relationship field that
            // links them to the dependency's referenced entity, using the dependency's value from
            // the earlier field updates. It is skipped when no such relationship exists or when
            // the dependency has no recorded non-null value.
            Field dependentFieldInRefEntity = EntityFields.getRelationshipField(referEntity, dependsOnFieldRefEntity);//get dependent field for the depends on field refer entity in refer entity of field value that we are validating.
            if (dependentFieldInRefEntity != null && validatedFieldMap != null && validatedFieldMap.containsKey(dependsOn) && validatedFieldMap.get(dependsOn) != null) {
                searchCriteria = new JSONObject();
                String dependsOnFieldValueStr = String.valueOf(validatedFieldMap.get(dependsOn));
                searchCriteria.put("field", dependentFieldInRefEntity.isDynamicField() ? "name" : dependentFieldInRefEntity.getName());
                if ((dependsOnFieldValueStr.startsWith("[") && dependsOnFieldValueStr.endsWith("]")) && (dependentFieldInRefEntity.isCollection() || FieldType.MULTI_SELECT == dependentFieldInRefEntity.getFieldType())) {
                    fieldValue = new JSONArray(dependsOnFieldValueStr);
                    searchCriteria.put("values", validatedFieldMap.get(dependsOn));
                } else {
                    searchCriteria.put("value", validatedFieldMap.get(dependsOn));
                }
                searchCriteria.put("condition", "is");
                searchCriteria.put("logical_operator", "and");
                searchCritArr.put(searchCriteria);
            }
        }
        return searchCritArr;
    }
    /**
     * Checks that the value's shape and type fit the field, skipping null and JSON null. Array
     * fields need bracketed text, and non-array fields other than STRING must not have it; BOOLEAN
     * accepts only true or false as text. Reference fields are checked through the identifier
     * field of the referenced entity and other fields through their own entity's transformer. Any
     * transformer failure becomes 4001.
     */
    protected void validateFieldValueType(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        if (fieldValue != null && !JSONObject.NULL.equals(fieldValue)) {
            boolean isArrayTypeField = f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT;
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            if (!isArrayTypeField && (f.getFieldType() != FieldType.STRING) && (String.valueOf(fieldValue).startsWith("[") && String.valueOf(fieldValue).endsWith("]"))) {
                throw new SDPAPIException(4001, "field_update.value", messageObject);
            } else if (isArrayTypeField && !(String.valueOf(fieldValue).startsWith("[") && String.valueOf(fieldValue).endsWith("]"))) {
                throw new SDPAPIException(4001, "field_update.value", messageObject);
            } else if ((f.getFieldType() == FieldType.BOOLEAN) && (!("true".equals(String.valueOf(fieldValue))) && (!"false".equals(String.valueOf(fieldValue))))) {
                throw new SDPAPIException(4001, "field_update.value", messageObject);
            } else if ((f.getFieldType() == FieldType.REFERED_FIELD)) {
                // Each element, or the single value, is read as a JSON object where possible, so
                // an alias_entity can switch the identifier field to that entity's, and its id is
                // passed to the transformer. Example: {"id":5} passes 5, while a plain 5 fails to
                // parse as an object, so the raw value is passed.
                Field idField = f.getRefEntity().getIdentifierField();
                if (f.isCollection()) {
                    JSONArray arr = new JSONArray(String.valueOf(fieldValue));
                    for (int i = 0; i < arr.length(); i++) {
                        // The identifier field is reset for every element, so an alias on one
                        // element does not carry over to the next.
                        idField = f.getRefEntity().getIdentifierField();
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(arr.get(i).toString());
                            if (!JSONObject.NULL.equals(obj) && obj.has("alias_entity") && !obj.isNull("alias_entity")) {
                                String alias_entity = obj.optString("alias_entity");
                                idField = Entity.getByName(alias_entity) != null ? Entity.getByName(alias_entity).getIdentifierField() : idField;
                                obj.remove("alias_entity");
                            }
                        } catch (Exception e) {
                        }
                        try {
                            EntityTransformer transformer = idField.getEntity().getTransformer();
                            transformer.getValueToStore(idField, obj != null ? obj.opt("id") : arr.get(i));
                        } catch (Exception e) {
                            throw new SDPAPIException(4001, "field_update.value", messageObject);
                        }
                    }

                } else {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(fieldValue.toString());
                        if (!JSONObject.NULL.equals(fieldValue) && obj.has("alias_entity") && !obj.isNull("alias_entity")) {
                            String alias_entity = obj.optString("alias_entity");
                            idField = Entity.getByName(alias_entity) != null ? Entity.getByName(alias_entity).getIdentifierField() : idField;
                            obj.remove("alias_entity");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        EntityTransformer transformer = idField.getEntity().getTransformer();
                        transformer.getValueToStore(idField, obj != null ? obj.opt("id") : fieldValue);
                    } catch (Exception e) {
                        throw new SDPAPIException(4001, "field_update.value", messageObject);
                    }
                }

            } else {
                // Non-reference fields are converted as the entity would store them. Only the
                // success of the conversion matters, and its result is not kept.
                try {
                    EntityTransformer transformer = f.getEntity().getTransformer();
                    transformer.getValueToStore(f, fieldValue);
                } catch (Exception e) {
                    throw new SDPAPIException(4001, "field_update.value");
                }
            }
        }
    }

    /**
     * Takes sub_rules off the bean while the inherited reference checks run and puts the same
     * array back afterwards, so those checks run on a bean without the sub rule payload.
     */
    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        JSONArray subRuleDetails = null;
        if (newBean.has("sub_rules")) {
            subRuleDetails = newBean.getJSONArray("sub_rules");
            newBean.remove("sub_rules"); // removing sub_rules and adding back after the super class checks the field values
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        if (subRuleDetails != null) {
            newBean.put("sub_rules", subRuleDetails);
        }
    }

    /**
     * After the inherited pre-processing, gives each field update entry an order equal to its
     * 1-based position, so entries a, b, c get 1, 2 and 3. Any order sent by the client is
     * overwritten.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);

        WFActionBean actionBean = (WFActionBean) currentBean;
        if (actionBean != null && WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType()) == WorkFlowConfig.ActionType.FIELD_UPDATE) {
            JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
            for (int i = 0; i < fieldUpdateArr.length(); i++) {
                JSONObject fieldUpdateObj = fieldUpdateArr.getJSONObject(i);
                fieldUpdateObj.put("order", i + 1);
            }
        }
    }

    /**
     * Checks only the if_else, if_if and conditional_action sub types; others pass. The sub rules
     * list must not be empty. if_else and if_if allow at most 10 rules, with 4018 above that, and
     * if_else needs at least two. The size limit is tested first, so an if_else with 11 rules
     * reports 4018.
     */
    public void validateSubRulesActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws SDPAPIException {

        WorkFlowConfig.ActionType.SubActionType subActionType = WorkFlowConfig.ActionType.SubActionType.getValueForString(actionBean.getSubActionType());

        if (WorkFlowConfig.ActionType.SubActionType.IF_ELSE == subActionType || WorkFlowConfig.ActionType.SubActionType.IF_IF == subActionType || WorkFlowConfig.ActionType.SubActionType.CONDITIONAL_ACTION == subActionType) {
            JSONArray subRules = actionBean.getSubRules();

            if (subRules.length() == 0) {
                throw new SDPAPIException(4012, "sub_rules");
            }

            if ((WorkFlowConfig.ActionType.SubActionType.IF_ELSE == subActionType || WorkFlowConfig.ActionType.SubActionType.IF_IF == subActionType) && subRules.length() > 10) {
                throw new SDPAPIException(4018, "sub_rules");
            } else if (WorkFlowConfig.ActionType.SubActionType.IF_ELSE == subActionType && subRules.length() < 2) {
                throw new SDPAPIException(4001, "sub_rules");
            }

            for (int i = 0; i < subRules.length(); i++) {
                JSONArray criteria = subRules.getJSONObject(i).optJSONArray("criteria");
                // Example: an if_else with three rules passes when only the third lacks criteria,
                // and fails with 4012 when the second lacks them.
                if ((criteria == null || criteria.length() == 0) && (WorkFlowConfig.ActionType.SubActionType.IF_IF == subActionType || WorkFlowConfig.ActionType.SubActionType.CONDITIONAL_ACTION == subActionType || i < (subRules.length() - 1))) { //for if_if and conditional_action every sub rule needs criteria, for if_else all but the last one
                    throw new SDPAPIException(4012, "sub_rules.criteria");
                }
            }
        }
    }

    /**
     * Accepts an update_config only when the field's meta declares an update_config object, the
     * requested operation is a non-null string among its keys, and the operation parses to a known
     * update config type. Any failure gives 4001 on field_update.update_config with field_key.
     * Example: operation remove_all passes only if the meta's update_config has a remove_all key.
     */
    public void validateFieldUpdateConfig(String fieldName, Entity actionModule, Object fieldValue, JSONObject updateConfig, Field field, JSONObject metaObject) throws SDPAPIException {
        boolean isValid = true;
        if (!metaObject.has("update_config")) {
            isValid = false;
        } else {
            JSONObject updateConfigMeta = metaObject.getJSONObject("update_config");
            String operationConfig = (updateConfig.has("operation") && !updateConfig.isNull("operation")) ? updateConfig.getString("operation") : null;
            if (operationConfig == null || !updateConfigMeta.has(operationConfig) || WorkFlowConfig.FieldUpdateConfigType.getValueForString(operationConfig) == null) {  // validates field_update.update_config.operation against update_config meta json
                isValid = false;
            }
        }
        if (!isValid) {
            JSONObject messageObject = new JSONObject();
            messageObject.put("field_key", fieldName);
            throw new SDPAPIException(4001, "field_update.update_config", messageObject);
        }
    }

    /**
     * The meta must contain href, which is read with a strict getter. The builder's own list info,
     * parsed from the href, is merged with the search criteria for the value before the builder is
     * returned, and the caller invokes it.
     */
    public InternalAPICallDetail.GetListAPICallBuilder constructAPICallBuilder(Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        /**
         * Construct getList builder using href.
         */
        String href = metaObject.getString("href");
        InternalAPICallDetail.GetListAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(href);//getting builder for getlist href
        JSONObject listInfoObj = getListInfoForFieldValueValidation(builder.getListInfo(), apiField, originalField, fieldValue, metaObject, validatedFieldMap); //getting search criteria
        builder.setListInfo(listInfoObj);//adding search criteria
        return builder;
    }
}
