/*
 * Marks each connection of a custom widget with is_authorized by looking up the connection named
 * by its link_name through ConnectionOnpremiseUtil, then runs the base transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWidgetTransformer extends EntityTransformer {

	public CustomWidgetTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		if(entityJSON.has("connections")) {
			JSONArray connections = entityJSON.getJSONArray("connections");
			int n = connections.length();
			for(int i = 0; i < n; i++) {
				String connectionName = connections.getJSONObject(i).optString("link_name");
				JSONObject connectionObject = ConnectionOnpremiseUtil.getConnectionInfo(connectionName).optJSONObject("connection");
				// is_authorized is false when the lookup returns no connection object; otherwise
				// it takes that object's isConnected value. Entries are changed in place, so a
				// connection reporting isConnected true gets is_authorized true.
				connections.getJSONObject(i).put("is_authorized", connectionObject != null && connectionObject.getBoolean("isConnected"));
			}
			entityJSON.put("connections", connections);
		}
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
}
