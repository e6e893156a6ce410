/*
 * After the base transformation, replaces the numeric run_time in seconds with readable text made
 * of days, hours and minutes. Units that come to zero are left out, and leftover seconds are
 * dropped.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class SoftwareMeteringDataEntityTransformer extends EntityTransformer{
	public SoftwareMeteringDataEntityTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo
			navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON.has("run_time"))
		{
			Long runtime = entityJSON.getLong("run_time");
			String overallRunTime = "";
			// For example, 90061 seconds gives days 1 (90061/86400), hours 1 (25 % 24) and minutes
			// 1 (1501 % 60). That produces "1 days 1 hours 1 minutes".
			Long minutes = runtime / 60L % 60L;
			Long hours = runtime / 3600L % 24L;
			Long days = runtime / 86400L;
			// Because zero units are skipped, any run time under 60 seconds becomes an empty
			// string. Exactly 3600 seconds becomes "1 hours " with a trailing space.
			if(days!=0){
				overallRunTime += days + " days ";
			}
			if(hours!=0)
			{
				overallRunTime += hours + " hours ";
			}

			if(minutes!=0)
			{
				overallRunTime += minutes + " minutes";
			}
			// The text is stored under the entity's run_time field object rather than under the
			// plain key.
			entityJSON.put(EntityFields.getFieldByName(entity,"run_time"), overallRunTime);
		}
	}
}
