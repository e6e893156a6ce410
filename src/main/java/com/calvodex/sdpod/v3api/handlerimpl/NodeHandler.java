/*
 * Handles the nodes of a life cycle. The partial-data reads add per-user node status from the
 * LifeCycleUtil instance of the module named in the request's life-cycle transient object. Adding
 * or deleting a node does not use the usual field history. It writes a "NODE ADDED" or "NODE
 * DELETED" entry with the node name into that transient object. For a sub-request, the parent
 * request's transient object is used, so these entries sit with the parent's life cycle.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeHandler extends CachedEntityHandler {
	public NodeHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(NodeHandler.class.getName());

    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        super.putInPartialObject(obj, colName, value);

    }
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
    	// Uses the current request as is, not the parent of a sub-request as the history methods
    	// do.
    	LifeCycleTransientObject lcTrans = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
        String module = lcTrans.getLifeCycleModuleName();
        //get node details
        JSONArray nodeArr = super.getPartialData(valArr, fieldName);
        //update node status details if module is not empty
        if(module != null && !module.isEmpty()){
        	for (int i = 0; i < nodeArr.length(); i++) {
            	// Each element must be a NodeBean; it is enriched in place and stored back at the
            	// same index.
            	NodeBean node = (NodeBean) nodeArr.getJSONObject(i);
            	LifeCycleUtil.getInstance(module).getEntityBasedNodeDetails(node, APIContext.getAPIRequest().userId);
            	nodeArr.put(i, node);
            }
        }
        return nodeArr;
    }
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,DataObject newdo,DataObject olddo,NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception{
    	// Only adds produce a lifecycle entry; the method returns null for every operation, adds
    	// included.
    	if("add".equals(operation)) {
	        APIRequest apiReq = APIContext.getAPIRequest();
	        if(apiReq instanceof APIRequest.SubApiRequest){
	        	apiReq=((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest();
	        }
	        LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
	        JSONObject detailsJson = new JSONObject(), nodeJson = new JSONObject();
	        NodeBean newNodeBean = (NodeBean)newBean;
			// The name comes from the request bean when given; otherwise it is looked up by node
			// id. With neither, the entry holds an empty node object.
			if(newNodeBean.getName() != null){
				nodeJson.put("name",newNodeBean.getName());
			}
			else{
				Long nodeId = newNodeBean.getNodeID();
				if(nodeId != null){
					String nodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(nodeId);
					nodeJson.put("name",nodeName);
				}
			}
	        detailsJson.put("node", nodeJson);
	        LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"NODE ADDED",null,detailsJson);
    	}
    	return null;
    }
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception{
    	// Only deletes are recorded, and the parent's propagation is not called for any operation.
    	if("delete".equals(operation)) {
	        APIRequest apiReq = APIContext.getAPIRequest();
	        if(apiReq instanceof APIRequest.SubApiRequest){
	        	apiReq=((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest();
	        }
	        LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
	        JSONObject detailsJson = new JSONObject(), nodeJson = new JSONObject();
			// The node id comes from the partial object read before deletion, so its name can
			// still be looked up.
			Long nodeId = partialObj.optLong("id");
			if(nodeId != null){
				String nodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModuleName()).getNodeName(nodeId);
				nodeJson.put("name",nodeName);
			}
	        detailsJson.put("node", nodeJson);
	        LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"NODE DELETED",null,detailsJson);
    	}
    }
    @Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// The cast requires the current bean to be a NodeBean; conversion itself is left entirely
		// to the parent.
		NodeBean nodeBean = (NodeBean) apiRequest.inputData.getCurrentBeanObject();
		return super.convertToDO(apiRequest);
	}
	@Override
	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception
	{
		NodeBean nodeBean = (NodeBean) apiRequest.inputData.getCurrentBeanObject();
		super.updateDOForEdit(apiRequest, dobj);
	}
	/**
	 * Unlike the array form, this always calls getInstance with the module name, even when that
	 * name is null or empty.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		LifeCycleTransientObject lcTrans = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
        String module = lcTrans.getLifeCycleModuleName();
        //get node details
        EntityBeanObject beanObj = super.getPartialData(id);
        LifeCycleUtil.getInstance(module).getEntityBasedNodeDetails(beanObj, APIContext.getAPIRequest().userId);
		return beanObj;
	}
}
