/*
 * Formats placeholder records for API output in two stages. First, getTransformedValue converts
 * single field values. A display_name is looked up in the logged-in user's resource bundle and
 * prefixed with "$". A module name becomes an object holding that module entity's name and display
 * value. Later, transformEntityJSON runs the base transformation on the whole record. It then
 * overrides display_name for records whose module is release.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PlaceHolderTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(PlaceHolderTransformer.class.getName());

	public PlaceHolderTransformer(Entity entity) {

		super(entity);
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		// A null value skips both special cases and goes to the base conversion.
		if ("display_name".equals(field.getName()) && value != null) {
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
			return "$" + bnd.getString((String) value);
		} else if ("module".equals(field.getName()) && value != null) {
			// The name is lowercased before lookup, so "Release" and "release" resolve to the same
			// entity.
			Entity entity = Entity.getByName(((String) value).toLowerCase());
			JSONObject module = new JSONObject();
			module.put("name", entity.getName());
			module.put("display_name", entity.getDisplayValue());
			return module;
		}
		return super.getTransformedValue(field, value, listInfo);
	}



	@SuppressWarnings("rawtypes")
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// The module is read as an object with a name, which is the shape getTransformedValue
		// builds for the module field.
		if (!entityJSON.isNull("module")) {
			String module = entityJSON.optJSONObject("module").optString("name");
			if ("release".equals(module)) {
				// The bridge implementation is loaded by class name and instantiated for every
				// release record.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				// The record's name is used as the role's internal name. For example, a cached
				// role named "Release Manager" gives display_name "$Release_Manager".
				String roleDisplayName = sdpBridge.getReleaseRoleBeanFromCache(entityJSON.getString("name"), "internal_name").getString("name")
						.replaceAll(" ", "_");
				entityJSON.put("display_name", "$" + roleDisplayName);
			}
		}
	}
}
