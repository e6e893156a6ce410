/*
 * Fills in site details on role association records without calling the base transformation. A
 * site_role_association whose site key is present but yields no object gets a placeholder site: id
 * -1 and the localized no-site name. For a support_group_role_association, the support group's
 * site name is replaced with the name looked up from the site's id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

import org.json.JSONObject;

public class RoleAssociationTransformer extends EntityTransformer {

	public RoleAssociationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

		// Requires both a site key and a null result from getEntityBeanObject. Records without the
		// key are left unchanged.
		if ("site_role_association".equals(entity.getName()) && entityJSON.has("site") && entityJSON.getEntityBeanObject("site") == null) {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			EntityBeanObject siteJSON = EntityBeanUtil.getTempObject("site", Long.valueOf(-1L));
			// Id -1 marks the no-site placeholder.
			siteJSON.put("id", -1L);
			siteJSON.putOpt("name", bnd.getString("common.site.nosite"));
			entityJSON.putOpt("site", siteJSON);
		}

		if ("support_group_role_association".equals(entity.getName()) && entityJSON.has("support_group")) {
			JSONObject supGroupJSON = entityJSON.getEntityBeanObject("support_group");
			// Support groups without a site object keep their data unchanged.
			if (supGroupJSON.has("site") && supGroupJSON.optJSONObject("site") != null) {
				Long siteID = supGroupJSON.getJSONObject("site").getLong("id");
				JSONObject siteJSON = supGroupJSON.getJSONObject("site");
				// The site name comes from the id lookup and replaces whatever name the record
				// held.
				siteJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
				supGroupJSON.putOpt("site", siteJSON);
				entityJSON.putOpt("support_group", supGroupJSON);
			}
		}
	}
}
