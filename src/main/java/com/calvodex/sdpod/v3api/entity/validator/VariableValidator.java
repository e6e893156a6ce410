/*
 * Validates one variable inside a parent request that carries a variables array, so apiRequest
 * must be an APIRequest.SubApiRequest. The flow is to decrypt a web-client value, run the default
 * validation, and reject names repeated anywhere in the parent's array. On a web-client update of
 * an encrypted variable sent without a value, the stored value is reloaded from the GlobalVariable
 * rows. Otherwise the value of an encrypted variable is encrypted through IntegrationUtil.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VariableValidator extends DefaultEntityValidator{
        public VariableValidator(Entity entity) {
            super(entity);
        }
        @Override
        public boolean validate(Map<String, FieldDiff> diff,EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
            // Web-client input sends encrypted values RSA-encrypted, so the value is decrypted
            // before the default validation sees it. When a value is present, is_encrypted must be
            // present too, because getBoolean reads it.
            if((Boolean) ((APIRequest.SubApiRequest) apiRequest).getParentRequest().getTransientValue("fromWebClient") && currentBean.has("value") && currentBean.getBoolean("is_encrypted")) {
                currentBean.put("value", SecurityUtil.getInstance().decryptDataWithRSA(currentBean.getString("value")));
            }
            super.validate(diff, currentBean, apiRequest);
            // The whole parent array is scanned on each call, and HashSet.add returns false on a
            // repeated name. For example, names a, b, a fail when the third entry is reached.
            HashSet check = new HashSet();
            APIRequest parentReq = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            String parent_entity = parentReq.entity.getName();
            JSONObject parentObject = (JSONObject) parentReq.inputData.getInputJSON().get(parent_entity);
            JSONArray variables_array = parentObject.getJSONArray("variables");
            int variables_array_length = variables_array.length();
            for(int i=0; i<(variables_array_length);i++){
                JSONObject jsonObject = variables_array.getJSONObject(i);
                String test = jsonObject.getString("name");
                if(!check.add(test)){
                    throw new SDPAPIException("sdp.common.global.variables.duplicate.names", 4001, "name");
                }
            }
            EntityOperation operation = parentReq.operation;
            // When the web client leaves out the value of an encrypted variable on update, the
            // stored value is kept. It is read from the GlobalVariable rows that match the
            // parent's entity ID as the group and the variable's ID; if several rows match, the
            // last one wins, and if none match, value stays absent.
            if (EntityOperation.UPDATE.equals(operation) && currentBean.getBoolean("is_encrypted") && !currentBean.has("value") && (Boolean) ((APIRequest.SubApiRequest) apiRequest).getParentRequest().getTransientValue("fromWebClient")) {
                Long groupID = parentReq.entityId;
                DataObject gvJoinDO = GlobalVariablesUtil.getGVJoinDataObj();
                Iterator gvIter;
                Row currentVariableRow;
                String currentVarValue;
                gvIter = gvJoinDO.getRows("GlobalVariable", new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), groupID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalVariable", "VARIABLEID"), currentBean.getString("id"), QueryConstants.EQUAL)));
                while (gvIter.hasNext()) {
                    currentVariableRow = (Row) gvIter.next();
                    currentVarValue = (String) currentVariableRow.get("VARIABLEVALUE");
                    currentBean.put("value", currentVarValue);
                }
            } else {
                currentBean = encryptValues(apiRequest, currentBean);
            }
            return true;
        }

        private EntityBeanObject encryptValues(APIRequest apiRequest , EntityBeanObject dobj) throws Exception {
            try {
                // Only variables flagged is_encrypted are encrypted. Any failure prints the stack
                // trace and becomes a 4001 error about an invalid value.
                if (dobj.has("is_encrypted") && dobj.getBoolean("is_encrypted")) {
                    String value = dobj.getString("value");
                    dobj.put("value", IntegrationUtil.getInstance().getEncryptedValue(value));
                }
                return dobj;
            } catch (Exception e) {
                e.printStackTrace();
                throw new SDPAPIException("sdp.api.security.exception.value.invalid", 4001);
            }
        }
}
