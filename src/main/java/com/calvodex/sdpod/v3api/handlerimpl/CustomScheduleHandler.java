/*
 * Handles custom schedule records in the admin API. The enable and disable convenience operations
 * switch both the scheduler entry and the stored schedule. History is reshaped for display:
 * argument ids become report names, executor keys become localized labels, each entry gets a
 * custom_schedule object with the schedule name, and only audit rows with a HELPDESKID are read.
 * All access is refused on a remote server before the parent's checks run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.customschedule.CustomScheduleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScheduleHandler extends AdminEntityHandler {
    private static Logger logger = Logger.getLogger(CustomScheduleHandler.class.getName());

    public CustomScheduleHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.getInstance().isRemoteServer()) {
            return false;
        }
        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    }

    
    @Override
    public APIResult handleOperation ( APIRequest apiRequest ) throws SDPAPIException, Exception {
        String operationName = apiRequest.convenienceOperationName;
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("custom_schedule");
        EntityMessages em = new EntityMessages();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        CustomScheduleUtil csUtil = CustomScheduleUtil.getInstance();
        try {
            // The scheduler id is looked up before the operation name is checked, so operations
            // handed to the parent also run this lookup, and an exception from it goes to the
            // catch below.
            Long scheduleId = csUtil.getCustomScheduleSchedulderId(apiRequest.entityId, apiRequest.userId);
            boolean is_enable = false;
            String name = sdUtil.getI18nMessageUserLocale("custom.schedule");
            // The message defaults to the disabled text and is replaced only for enable.
            String message = sdUtil.getI18nMessageUserLocale("common.disabled.success.msg", new Object[]{name});
            if ("enable".equals(operationName)) {
                is_enable = true;
                message = sdUtil.getI18nMessageUserLocale("common.enabled.success.msg", new Object[]{name});
            }
            else if ("disable".equals(operationName)) {
                is_enable = false;
                message = sdUtil.getI18nMessageUserLocale("common.disabled.success.msg", new Object[]{name});
            }
            else {
                // Other operations return the parent's result directly; their exceptions still
                // pass through the catch below and are logged.
                return super.handleOperation(apiRequest);
            }

            // Both steps must succeed. Because && short-circuits, the stored schedule is not
            // updated when the scheduler change returns false, and either false adds a 4001
            // failure instead of data.
            if (csUtil.handleEnableStatus(scheduleId, is_enable) && csUtil.updateCustomSchedule(apiRequest.entityId, is_enable, apiRequest.userId)) {
                JSONObject response_json = new JSONObject();
                response_json.put("message", message);
                response_json.put("id", apiRequest.entityId);
                er.setData(response_json);
            }
            else {
                em.addFailure(new SDPAPIException("sdp.request.invalidoperation.autherror", 4001));
            }
        }
        catch ( Exception e ) { 
                // Every exception is logged; SDPAPIException keeps its code, and any other becomes
                // 4004.
                logger.log(Level.SEVERE, e.getMessage(), e);
                if ( e instanceof SDPAPIException ) {
                    throw e;
                }
                throw new SDPAPIException(4004);
            }
            er.addMessages(em);
            return new APIResult(er);
    }
    
    @Override
    protected JSONArray getHistoryJSON ( DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields ) throws Exception {
        JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
        int historyJsonlen = historyJson.length();
        CustomScheduleUtil csUtil = new CustomScheduleUtil();
        // Report names are loaded once and reused for every argument value in all entries.
        JSONObject reportNamesObj = csUtil.getReportNamesObj();
        for ( int i = 0; i < historyJsonlen; i++ ) {
            JSONObject history = historyJson.getJSONObject(i);
            String operation = historyJson.getJSONObject(i).getString("operation");
            // Only edit entries are rewritten; add and other entries keep their raw values.
            if ("edit".equals(operation)) {
                JSONArray diff = history.getJSONArray("diff");
                int diffLen = diff.length();
                for ( int z = 0; z < diffLen; z++ ) {
                    String field = diff.getJSONObject(z).optJSONObject("field").optString("name");
                    String previousVal = diff.getJSONObject(z).optString("previous_value");
                    String currentVal = diff.getJSONObject(z).optString("current_value");
                    // Both sides of an arguments diff swap ids for report names, and both sides of
                    // an execution_type diff get localized labels.
                    if ("arguments".equals(field)) {
                        if (previousVal != null) {
                            diff.getJSONObject(z).put("previous_value", csUtil.convertArugumentsIdsToReportNames(previousVal, reportNamesObj));
                        }
                        if (currentVal != null) {
                            diff.getJSONObject(z).put("current_value", csUtil.convertArugumentsIdsToReportNames(currentVal, reportNamesObj));
                        }
                    }
                    if ("execution_type".equals(field)) {
                        if (previousVal != null) {
                            diff.getJSONObject(z).put("previous_value", getExecutionType(previousVal));
                        }
                        if (currentVal != null) {
                            diff.getJSONObject(z).put("current_value", getExecutionType(currentVal));
                        }

                    }
                }
            }
        }
        return historyJson;
    }

    private String getExecutionType( String executor ) {
        // Maps the stored executor keys to localized labels; any other value, including an empty
        // one, is returned unchanged.
        if (("script").equals(executor)) {
            executor = SDPAPIUtil.getI18NString("common.script");
        }
        else if (("custom_function").equals(executor)) {
            executor = SDPAPIUtil.getI18NString("dre.custom.function");
        }
        return executor;
    }
    
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception
    {
        // The diff array and the operation are read before the parent transforms the entry, so the
        // add or edit choice below uses the operation as stored.
        JSONArray diff = historyJson.getJSONArray("diff");
        String operation =historyJson.optString("operation");
        super.transformHistoryJson(historyJson,historyRowData);
        if (!historyJson.has("custom_schedule") && "add".equals(operation)) {
            JSONObject customScheduleObj = new JSONObject();
            // When the parent set no custom_schedule, the name for an add is taken from the
            // current value of the first diff.
            customScheduleObj.put("name", diff.getJSONObject(0).optString("current_value"));
            historyJson.put("custom_schedule",customScheduleObj);
        }
        if ("edit".equals(operation)) {
            int diffLen = diff.length();
            // Removals go to a copy built from the JSON text, so the loop keeps reading the
            // untouched original by index.
            JSONArray diffCopy = new JSONArray(diff.toString());
            String customScheduleName = "";
            for (int z = 0; z < diffLen; z++) {
                String field = diff.getJSONObject(z).optJSONObject("field").optString("name");
                if ("name".equals(field)) {
                    String previousVal = diff.getJSONObject(z).optString("previous_value");                 
                    String currentVal = diff.getJSONObject(z).optString("current_value");
                    // A name going from empty to a value is dropped from the shown diff. The last
                    // name seen still labels the entry, and the label stays "" when there is no
                    // name diff.
                    if (!"".equals(currentVal) && "".equals(previousVal)) {
                        diffCopy.remove(z);                        
                    }
                    customScheduleName = currentVal;                    
                }
            }
            historyJson.put("diff",diffCopy);
            if (!historyJson.has("custom_schedule")) {
                JSONObject customScheduleObj = new JSONObject();
                customScheduleObj.put("name", customScheduleName);
                historyJson.put("custom_schedule",customScheduleObj);
            }
            
        }
        return historyJson;
    }
    
    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception
    {
        SelectQuery query = super.buildHistorySelectQuery(tableList, navigationInfo);
        Criteria criteria = query.getCriteria();
        // Limits history to rows whose AdminAuditHistory.HELPDESKID is not null, joined with AND
        // to any criteria the parent already set.
        Criteria helpdeskCrit = new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, QueryConstants.NOT_EQUAL);
        if(criteria != null)
        {
            query.setCriteria(criteria.and(helpdeskCrit));
        }
        else
        {
            query.setCriteria(helpdeskCrit);
        }
        return query;
   }
    
}
