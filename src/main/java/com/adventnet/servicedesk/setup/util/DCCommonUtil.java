package com.adventnet.servicedesk.setup.util;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import org.json.JSONObject;

/**
 * The endpoint-management (UEM/DC) server's API key and build.
 */
public class DCCommonUtil {

	/** The oldest build of the server that this program works with. */
	public static final int COMPATIBLE_BUILD = 100000;
	private static final DCCommonUtil INSTANCE = new DCCommonUtil();

	public static DCCommonUtil getInstance() {
		return INSTANCE;
	}

	/** The API key of the "UEM Products" integration; null where none is set. */
	public String getDCApiKey() throws Exception {
		JSONObject auth = DCBundlingUtil.getInstance().configs().optJSONObject("auth_details");
		return auth == null ? null : auth.optString("api_key", null);
	}

	/** Reads the server's build and product, and whether the build is compatible (UEMMetaDataUtil). */
	public void checkDCBuildCompatability() throws Exception {
		JSONObject build = DCBundlingUtil.getInstance().call("buildinfo", null);
		UEMMetaDataUtil.setBuildNumber(build.getInt("build_number"));
		UEMMetaDataUtil.setCompatibleBuildNumber(COMPATIBLE_BUILD);
		UEMMetaDataUtil.setProductName(build.optString("product_name", "UEM Product"));
		UEMMetaDataUtil.setUEMCompatibility(build.getInt("build_number") >= COMPATIBLE_BUILD);
	}
}
