/*
 * Checks site input before and after the default validation. preProcess runs the parent step
 * first. On service-desk builds it passes role association changes from an update to
 * RoleAssociationUtil. Outside asset builds it fills in default settings for a new site and then
 * checks the settings. validate runs the default validation and then requires a given country name
 * to match exactly one country record. The settings check walks the config names in
 * SiteUtil.SETTINGSMAP and validates any site that a config refers to. It also requires the sla,
 * technicians and groups entries to agree with each other.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEntityValidator extends DefaultEntityValidator {

	public SiteEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
                // This applies only to updates that change role_associations: the old array comes
                // from the diff and the new one from the bean.
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && apiRequest.operation == EntityOperation.UPDATE && diff.containsKey("role_associations")){
                    JSONArray oldRoleAssociations = (JSONArray) diff.get("role_associations").getOldValue();
                    JSONArray inputRoleAssociations = currentBean.getJSONArray("role_associations");
                    // A request counts as bulk when it carries an ID array whose length is not 1,
                    // so a missing array or a single ID counts as one site.
                    boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;
                    RoleAssociationUtil.getInstance().handleRoleAssociationInput(oldRoleAssociations, inputRoleAssociations,isBulkOperation);
                }
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			// A new site with no settings in a non-MDH setup gets refer mode for every config
			// except departments, which gets custom. No site is named in these entries, so the
			// referred-site lookup below is skipped for them.
			if(!MDHSettings.getInstance().isMDHSetup() && EntityOperation.ADD.equals(apiRequest.operation) && !currentBean.has("settings")) {
				JSONObject defaultSettingOption = new JSONObject();
				JSONObject referMode = new JSONObject();
				referMode.put("mode", "refer");
				defaultSettingOption.put("holidays", referMode);
				defaultSettingOption.put("technicians", referMode);
				defaultSettingOption.put("business_rules", referMode);
				defaultSettingOption.put("operational_hours", referMode);
				defaultSettingOption.put("groups", referMode);
				defaultSettingOption.put("sla", referMode);
				defaultSettingOption.put("departments", new JSONObject().put("mode", "custom"));
				currentBean.put("settings", defaultSettingOption);
			}
			// This runs for adds and updates alike; the method itself decides whether the settings
			// need checking.
			verifySiteRelatedSettingInput(diff, currentBean, apiRequest);
		}
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		super.validate(diff, currentBean, apiRequest);
		verifyCountryInput(diff, currentBean);
		return true;
	}
	
	private void verifyCountryInput(Map<String, FieldDiff> diff,EntityBeanObject currentBean) throws Exception {
		// A null diff is treated as full input, so the country is checked whenever the diff is
		// missing or the country changed.
		if (diff == null || diff.containsKey("country")) {
			String countryName = currentBean.optString("country");
			// optString returns an empty value for an absent key, so a missing country is not
			// looked up.
			if (!countryName.equals("")) {
				JSONObject list_info = new JSONObject();
				JSONObject search_criteria = new JSONObject();
				search_criteria.put("field", "name");
				search_criteria.put("value", countryName);
				search_criteria.put("condition", "is");
				list_info.put("search_criteria", search_criteria);
				// The lookup is an exact "is" match on the name, and exactly one result is
				// required: no match or several matches both fail with 4001.
				JSONArray result = SDPAPIUtil.getJSONArrayForEntity("country", list_info, null, true, true);
				if (result.length() != 1) {
					throw new SDPAPIException(4001, "country");
				}
			}
		}
	}
	
	private void verifySiteRelatedSettingInput(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
			APIRequest apiRequest) throws Exception {
		// Without a non-negative helpdesk in the thread-local context, no settings check is done.
		if(MDHThreadLocal.getHelpdesk()==null || MDHThreadLocal.getHelpdesk() < 0){
			return;
		}
		// Updates are checked only when settings are in the diff, while adds are always checked so
		// that missing configs are caught.
		if(EntityOperation.ADD.equals(apiRequest.operation) || diff.containsKey("settings")){
			int bulkReferCountForGroupTechSLA = 0;
			// -1 means no reference site has been recorded yet, and the empty mode means no mode
			// has been recorded yet. The first counted config sets both.
			Long referSiteIDDiffCheck = (long) -1; //dummy referSiteID
			String modeDiffCheck = "";
			List<String> missingSettings = new ArrayList<>();
			List<String> tech_group_SLA = new ArrayList<>();
			tech_group_SLA.add("settings.sla");
			tech_group_SLA.add("settings.technicians");
			tech_group_SLA.add("settings.groups");
			JSONObject settingsObj = (JSONObject) currentBean.get("settings");
			Iterator iterator = SiteUtil.SETTINGSMAP.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry mapElement = (Map.Entry)iterator.next();
				String configName = (String) mapElement.getValue();
				if(settingsObj.has(configName)) {
					JSONObject setting = settingsObj.getJSONObject(configName);
					String mode = setting.getString("mode");
					boolean isCustomMode = mode.equals("custom");
					boolean isReferMode = mode.equals("refer");
					// Departments accept custom, or copy only outside an MDH setup. Refer or any
					// other mode fails with 4001 on settings.departments.
					if(configName.equals("departments")){
						boolean isCopyModeAndNonESMSetup = mode.equals("copy") && !MDHSettings.getInstance().isMDHSetup();
						if(isCustomMode || isCopyModeAndNonESMSetup){
							continue;  // Copy mode only allowed for non-ESM setups.
						}
						throw new SDPAPIException(4001, "settings."+configName);
					}
					// Only a refer entry that names a site is checked against that site; a refer
					// entry without one skips this check.
					if(isReferMode && setting.has("site")) { 
						isValidReferSite(setting, configName, apiRequest.entityId);
					}
					// Operational hours and holidays skip the shared mode, site and count checks
					// that every other config goes through.
					if(configName.equals("operational_hours") || configName.equals("holidays")){
						continue;
					}
					Long referSiteID = SiteUtil.getInstance().getReferenceSiteId(setting);
					// A missing reference becomes -2, so that entries without a site match each
					// other but not the -1 unset marker. For example, sla referring to site 5 and
					// technicians naming no site compare 5 with -2 and fail.
					referSiteID = referSiteID == null ? -2 : referSiteID;
					modeDiffCheck = modeDiffCheck.equals("") ? mode : modeDiffCheck;
					if(!modeDiffCheck.equals(mode)) {
						throw new SDPAPIException(4001, tech_group_SLA);
					}
					referSiteIDDiffCheck = referSiteIDDiffCheck == -1 ? referSiteID : referSiteIDDiffCheck;
					if(!referSiteIDDiffCheck.equals(referSiteID) ) {
						throw new SDPAPIException(4001, tech_group_SLA);
					}
					bulkReferCountForGroupTechSLA++;
				} else if(EntityOperation.ADD.equals(apiRequest.operation)){
					missingSettings.add("settings."+configName);
				}
			}
			if(missingSettings.size()!=0){
				throw new SDPAPIException(4012, missingSettings);
			}
			// For example, sending only sla and technicians leaves the count at 2 and fails.
			if(bulkReferCountForGroupTechSLA != 0 && bulkReferCountForGroupTechSLA != 3) { 
				// sla, technicians and groups must be given together, or none of them.
				throw new SDPAPIException(4001, tech_group_SLA);
			}
		}
	}

	/**
	 * Fetches the referred site through an internal GET call. It rejects the reference with 4001
	 * on settings.<config> in four cases: the site is not found, it is the site being updated, it
	 * also uses refer mode for the same config (so refer chains are refused), or it is deleted.
	 */
	private void isValidReferSite(JSONObject setting, String configName, Long inputSiteID) throws Exception {
		Long siteID = SiteUtil.getInstance().getReferenceSiteId(setting);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("site", siteID, EntityOperation.GET, null, null, true, null);
		JSONObject site = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("site");
		if(site==null){
			throw new SDPAPIException(4001, "settings."+configName);
		}
		// When inputSiteID is null, the self-reference check is skipped.
		if(inputSiteID!=null && inputSiteID.equals(siteID)){
			throw new SDPAPIException(4001, "settings."+configName);
		}
		if(((JSONObject) site.getJSONObject("settings").get(configName)).getString("mode").equals("refer")){
			throw new SDPAPIException(4001, "settings."+configName);
		}
		if(site.getBoolean("deleted")){
			throw new SDPAPIException(4001, "settings."+configName);
		}
	}


	
}
