/*
 * Attaches scheduler details to custom schedule records in list responses. initListRendering runs
 * once per list: it collects the listed custom schedule ids, reads their schedule ids from the
 * Custom_Schedule_Mapping table, fetches those schedules through an internal list call on the
 * scheduler entity, and stores a map from custom schedule id to schedule JSON as the request's
 * CUSTOM_SCHEDULE_DATA transient value. transformEntityJSON then reads that map for each record
 * and sets scheduler, so it depends on initListRendering having run on the same request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScheduleTransformer extends EntityTransformer {


	public CustomScheduleTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj)
			throws Exception {
		super.initListRendering(apiRequest, resultObj);

		Set<Long> customScheduleIDSet = new HashSet<>(resultObj.keySet());
		// Id 0 is dropped from the set before the mapping table is queried.
		customScheduleIDSet.remove(0L);

		Long[] customIDs = customScheduleIDSet.toArray(new Long[0]);
		HashMap customScheduleToScheduleData = new HashMap<>();
		HashMap scheduleToCustomScheduleMap = new HashMap<>();
		ArrayList scheduleIds = new ArrayList<>();
		// Selects every mapping row whose custom schedule id is among the listed ids; each row
		// yields one schedule id.
		Criteria maintCriteria = new Criteria(Column.getColumn("Custom_Schedule_Mapping", "CUSTOM_SCHEDULE_ID"), customIDs, QueryConstants.IN);
		DataObject dObj = ResourcesUtil.getInstance().get("Custom_Schedule_Mapping",maintCriteria);
		if (dObj.containsTable("Custom_Schedule_Mapping")) {
			Iterator itr = dObj.getRows("Custom_Schedule_Mapping");
			while(itr.hasNext()){
				Row r = (Row) itr.next();
				Long customScheduleID = r.getLong("CUSTOM_SCHEDULE_ID");
				Long scheduleId = r.getLong("SCHEDULE_ID");
				// Keyed by schedule id so that the scheduler response, which carries only schedule
				// ids, can be mapped back to its custom schedule; if two rows share a schedule id,
				// the later row wins.
				scheduleToCustomScheduleMap.put(scheduleId,customScheduleID);
				scheduleIds.add(scheduleId);
			}
		}

		JSONObject crit  = new JSONObject();
		crit.putOpt("field","id");
		crit.putOpt("condition","is");
		crit.putOpt("logical_operator","and");
		crit.putOpt("values",scheduleIds.toArray());
		JSONObject lInfo =  new JSONObject();
		// The page size is the number of custom schedule ids; for example, 5 listed ids request at
		// most 5 schedulers.
		lInfo.put("row_count", customIDs.length);
		lInfo.put("search_criteria",new JSONArray().put(crit));

		APIRequest newApiRequest = SDPAPIUtil.invokeListAPICall("scheduler",lInfo, null,null,true,false );

		JSONArray scheduleRespObj = new JSONArray();

		// Any status other than success aborts the whole list rendering with an exception rather
		// than leaving schedulers empty.
		if (newApiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
			scheduleRespObj = newApiRequest.result.er.getResultJSON(EntityOperation.GET)
					.getJSONArray("schedulers");
		}
		else
			throw new Exception("Error in fetching schedule details");
		
		int len = scheduleRespObj.length();
		for (int i = 0; i < len; i++)
		{
			JSONObject schData = scheduleRespObj.getJSONObject(i);
			Long scheduleId = schData.getLong("id");
			customScheduleToScheduleData.put(scheduleToCustomScheduleMap.get(scheduleId), schData);
		}
		
		apiRequest.setTransientValue("CUSTOM_SCHEDULE_DATA",customScheduleToScheduleData);
	}



	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,
									ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo,navInfo);
		// Grouped list results return right after the base transform, without a scheduler value.
		if (listInfo != null && listInfo.getGroupByFields() != null) {
			return;
		}
		APIRequest request = APIContext.getAPIRequest();
		if (listInfo != null && EntityOperation.GET.equals(request.operation)) {
			HashMap<Long,JSONObject> maintScheduleData = (HashMap<Long,JSONObject>) request
					.getTransientValue("CUSTOM_SCHEDULE_DATA");
			// Records with no mapped schedule get an empty scheduler object, so every list GET
			// record that reaches here carries the key.
			if (maintScheduleData != null
					&& maintScheduleData.containsKey(entityJson.getId())) {
				entityJson.put("scheduler",
						maintScheduleData.get(entityJson.getId()));
			} else {
				entityJson.put("scheduler", new JSONObject());
			}
		}
	}

}
