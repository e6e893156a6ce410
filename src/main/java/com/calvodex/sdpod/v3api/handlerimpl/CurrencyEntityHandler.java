/*
 * Manages currency records through the v3 API: it adds convenience operations that read the base
 * currency and switch it, soft-deletes a currency by zeroing its exchange rate, and adjusts list
 * filters, links, editable fields and history for currencies. Switching the base runs nested
 * updates on this same entity that carry a changeBase transient flag, and deletion carries an
 * isDeleteCall flag; updateDOForEdit reads both flags to skip its own base-symbol sync.
 * getBaseCurrency reaches the base record by calling the get_base_currency operation handled here.
 * An exchange rate of 0.0 marks a deleted currency, which both handleDelete and
 * transformHistoryJson rely on.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyEntityHandler extends CachedEntityHandler{
    
    public CurrencyEntityHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    public String[] getFieldsForAllowedValues()
    {
        // Copies the parent's fields into an array one slot longer so "code" can be appended
        // without changing the parent's array; e.g. 3 inherited fields give 4, with "code" last.
        String[] fields = super.getFieldsForAllowedValues();
        String[] extraFields = Arrays.copyOf(fields, fields.length+1);
        extraFields[fields.length] = "code";
        return extraFields;
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception 
    {
        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        try 
        {
            if (operation == EntityOperation.UPDATE) {
                if ("change_base_currency".equals(operationName)) {
                    Long currencyId = apiRequest.entityId;
                    JSONObject currObj= apiRequest.inputData.getInputJSON().optJSONObject("currency");
                    String currencySymbol = currObj.optString("symbol");
                    CurrencyUtil cUtil = new CurrencyUtil();
                    EntityMessages em = new EntityMessages();
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
                    HashMap transObj = new HashMap();
                    transObj.put("changeBase",true);
                    try {
                        // The current base is read before anything changes, so its id and old
                        // symbol are still known after it loses the flag.
                        JSONObject baseObj = getBaseCurrency();
                        Long baseCurrencyId = baseObj.optLong("id");
                        String baseCurrencySymbol = baseObj.optString("symbol");
                        JSONObject baseInputJson = new JSONObject().put("is_base_currency",false);
                        // Reduces to: the target is already the base, or cost entries exist.
                        // Re-saving the current base is always allowed, while moving the base to
                        // another currency needs cost entries, the same test getLinks uses to
                        // offer the link.
                        if ((!currencyId.equals(baseCurrencyId) && cUtil.isCostEntryExist()) || currencyId.equals(baseCurrencyId)) {
                            if (!currencyId.equals(baseCurrencyId)) {
                                // The old base loses is_base_currency before the target gains it;
                                // the changeBase flag in transObj makes updateDOForEdit skip its
                                // sync for this nested update.
                                SDPAPIUtil.invokeUpdateAPI("currency", baseCurrencyId, null, baseInputJson, apiRequest.userId, true, true, false,true, transObj, false,false);
                            }

                            JSONObject newInputJson = new JSONObject();
                            newInputJson.put("is_base_currency",true);
                            newInputJson.put("is_frequent_currency",true);
                            newInputJson.put("symbol",currencySymbol);
                            // The base currency's rate is set to 1.0 against itself, and it is
                            // also marked frequent so the default list filter shows it.
                            newInputJson.put("exchange_rate",1.0);
                            SDPAPIUtil.invokeUpdateAPI("currency", currencyId, null, newInputJson, apiRequest.userId, true, true, false,true, transObj, false,false);
                            // Runs only after both records are saved, and gets the new symbol
                            // first and the old symbol second.
                            cUtil.updateBaseCurrency(currencySymbol,baseCurrencySymbol);
                            em.addLocalizedSuccessMessage("Base Currency updated");
                        }
                        else {
                            em.addLocalizedMesasge(MessageType.FAILED, "ae.currency.changeBasCurrency.linkTitleMessage");
                        }
                    }
                    catch (Exception e) {
                        // Any failure in the switch, including one from the nested updates,
                        // becomes a failed message rather than an exception; finally attaches the
                        // messages whether or not the switch succeeded.
                        em.addLocalizedMesasge(MessageType.FAILED, "sdp.currency.basecurrency.update.failure");
                    }
                    finally {
                        er.addMessages(em);
                    }
                    return new APIResult(er);
                }
            }
            else if(operation == EntityOperation.GET){
                if ("get_base_currency".equals(operationName)) {
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
                    // Lists currencies whose is_base_currency is true and returns the first match
                    // as the data of the response.
                    JSONObject searchRule = new JSONObject().put("field","is_base_currency").put("condition","is").put("value",Boolean.TRUE);
                    JSONObject listInfo = new JSONObject().put("search_criteria",searchRule);
                    APIRequest apireq= SDPAPIUtil.invokeListAPICall("currency",listInfo,null,null,true, true);
                    JSONObject jobj = apireq.result.getResultJSON(operation).optJSONArray("currencies").optJSONObject(0);
                    er.setData(jobj);
                    return new APIResult(er);
                }
            }
            return super.handleOperation(apiRequest);
        }
        catch (Exception e) {
            // SDPAPIException passes through unchanged; any other exception becomes error 4004.
            if(e instanceof SDPAPIException) throw e;
            else throw new SDPAPIException(4004);
        }
    }
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception{
        super.updateDOForEdit(apiRequest,dobj);
        
        // Transient values are compared through String.valueOf, so both Boolean true and the
        // string "true" count, while an absent value gives "null" and counts as false.
        Boolean changeBase = "true".equals(String.valueOf(apiRequest.getTransientValue("changeBase")));
        Boolean isfromdelete = "true".equals(String.valueOf(apiRequest.getTransientValue("isDeleteCall")));
        // Nested updates from the base switch and from delete skip this whole block.
        if(!changeBase && !isfromdelete)
        {
            JSONObject baseObj = getBaseCurrency();
            String baseCurrencySymbol = baseObj.optString("symbol");
            Long baseCurrencyId = baseObj.optLong("id");
            Long currencyId = apiRequest.entityId;
            CurrencyUtil cUtil = new CurrencyUtil();
            // Stays null when the input has no currency object, and is then passed as is to
            // updateBaseCurrency.
            String currencySymbol = null;
            JSONObject currObj= apiRequest.inputData.getInputJSON().optJSONObject("currency");
            if (currObj != null) {
                currencySymbol = currObj.optString("symbol");
            }
            Row currRow = dobj.getRow("Currency");
            // Every ordinary edit marks the currency frequent, which puts it in the default list
            // of getFilterCriteria.
            currRow.set("FREQUENTCURRENCY", Boolean.TRUE);
            
            // Only an edit of the current base currency syncs its symbol through CurrencyUtil.
            if (baseCurrencyId.equals(currencyId)) {
                cUtil.updateBaseCurrency(currencySymbol, baseCurrencySymbol);
            }
            dobj.updateRow(currRow);
        }
        
    }
    
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
    {
        Long currencyId = entityJSON.getId();
        // A currency still in use cannot be deleted; error 4007 is raised before anything is
        // changed.
        if (new CurrencyUtil().isCurrencyInUse(currencyId)) {                      
            throw new SDPAPIException("sdp.currency.delete.warning", currencyId, 4007, null);
        }  
        // Deletion is an update, not a row removal: the currency leaves the frequent list and its
        // rate becomes 0.0, the marker transformHistoryJson reads as a delete.
        JSONObject inputJson = new JSONObject(); 
        inputJson.put("is_frequent_currency", false);
        inputJson.put("exchange_rate",0.0);

        HashMap transObj = new HashMap();
        // Tells updateDOForEdit not to mark the currency frequent again during this update.
        transObj.put("isDeleteCall", true);
        APIRequest apiReq = SDPAPIUtil.invokeUpdateAPI("currency", currencyId, null, inputJson, apiRequest.userId, true, true, false,true, transObj, false,false);
        // The nested update reports failure through its response status rather than by throwing,
        // so the status is checked here.
        if(apiReq.er.getFinalStatus() == MessageType.FAILED)
        {
            throw new SDPAPIException("sdp.currency.delete.failure", currencyId, 4004, null);
        }
    }
    
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException{
        Criteria c = super.getFilterCriteria(sq, input, navigationInfo);
        // Fills in a criteria only when the parent gave none; a criteria from the parent is
        // returned unchanged.
        if (c == null) {
            try{
                String filterBy = null;
                // With a filter chosen, its name decides: "All" returns null for no restriction,
                // "Others" keeps only non-frequent currencies, and any other name also returns
                // null. With no filter, only frequent currencies are listed.
                if(input.getFilterBy() != null)
                {
                    filterBy = input.getFilterName();
                    if(filterBy.equalsIgnoreCase("All")){return c;}
                    else if (filterBy.equalsIgnoreCase("Others")) {
                        return new Criteria(new Column("Currency", "FREQUENTCURRENCY"), Boolean.FALSE,QueryConstants.EQUAL);
                    }
                    return c;
                }
                else{
                    return new Criteria(new Column("Currency", "FREQUENTCURRENCY"), Boolean.TRUE,QueryConstants.EQUAL);
                }
            }
            catch(Exception ex){
                // After logging, the method returns the null criteria, so the list is not
                // filtered.
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return c;
    }
    
    public JSONObject getBaseCurrency() throws Exception {
        // Goes through the GET convenience operation in handleOperation, which lists currencies
        // with is_base_currency true; the record is read back from the "get_base_currency" key of
        // that result.
        APIRequest apireq= SDPAPIUtil.invokeConvenienceOperation("currency", null, null, EntityOperation.GET, null, null, "get_base_currency", null, true, true, false, true, null,false);
        return apireq.result.getResultJSON(EntityOperation.GET).optJSONObject("get_base_currency");
    }
    
    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray superlinks = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        CurrencyUtil cUtil = new CurrencyUtil();
        JSONObject link = new JSONObject();
        link.put("method", "put");
        link.put("name", "change_base_currency");
        // The change_base_currency link is offered only when cost entries exist, the same
        // condition handleOperation needs before it switches to another currency.
        if (cUtil.isCostEntryExist()) {
            superlinks.put(link);
        }
        return superlinks;
    }
  
    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
        JSONArray nonEditableFields = super.getNonEditableFields(eid, eob, oper);
        try {
            JSONObject currency = SDPAPIUtil.getEntityBeanObject("currency", eid);
            // The base currency keeps a rate of 1.0, so exchange_rate is made non-editable for it.
            // Lookup errors are printed and the parent's list is returned as is.
            if (currency.optBoolean("is_base_currency")) {
                nonEditableFields.put("exchange_rate");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return nonEditableFields;
    }
    
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception 
    {
        super.transformHistoryJson(historyJson,historyRowData);
        JSONArray diffJSONArray = historyJson.getJSONArray("diff");
        for (int i = 0; i < diffJSONArray.length(); i++) {
            JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
            String field = unitJSONObject.getJSONObject("field").optString("name");
            // Delete stores 0.0 as the rate, so a rate leaving 0.0, e.g. 0.0 to 1.25, is shown as
            // an add, and a rate going to 0.0 is shown as a delete; if both values are "0.0" the
            // later check wins and the entry reads delete.
            if ("exchange_rate".equals(field)) {
                String previous_value = unitJSONObject.optString("previous_value");
                String current_value = unitJSONObject.optString("current_value");
                if ("0.0".equals(previous_value) && current_value != null) {
                    historyJson.put("operation", "add");
                }
                if (previous_value != null && "0.0".equals(current_value)) {
                    historyJson.put("operation", "delete");
                }
            }
        }
        return historyJson;
    }
}
