package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.asset.discovery.IpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splits a network scan between the endpoint-management (UEM/DC) server and this program: where
 * the server is ready, it is handed the hosts and scans those it manages (and reports those
 * excluded or whose scan is disabled); the others, or all where it is not ready, this program scans.
 */
public class SDPDCScanManager {

	private final List<Long> addresses;
	private final String auditToken;
	private final Long siteId;
	private final Long networkId;
	private final Boolean agentScan;
	private final Boolean dcReady;
	private final String apiKey;
	private final ArrayList<String> excludeList = new ArrayList<>();
	private final ArrayList<String> scanDisabledList = new ArrayList<>();
	private final List<SDPDCScanBundle> bundles = new ArrayList<>();

	public SDPDCScanManager(List<Long> addresses, String scanName, String type, String auditToken, Object unused1, Long siteId, Object unused2, Long networkId,
			Boolean agentScan, Boolean dcReady, String apiKey) {
		this.addresses = addresses;
		this.auditToken = auditToken;
		this.siteId = siteId;
		this.networkId = networkId;
		this.agentScan = agentScan;
		this.dcReady = dcReady;
		this.apiKey = apiKey;
	}

	public void handleDCManagedScan() throws Exception {
		List<String> hosts = new ArrayList<>();
		addresses.forEach(address -> hosts.add(IpUtil.getAddrString(address)));
		if (!Boolean.TRUE.equals(dcReady)) {
			bundles.add(new SDPDCScanBundle(new ArrayList<>(), hosts));
			return;
		}
		JSONObject split = DCBundlingUtil.getInstance().call("scan", new JSONObject().put("hosts", hosts).put("audit_token", auditToken)
				.put("site_id", siteId).put("network_id", networkId).put("agent_scan", agentScan).put("user_api_key", apiKey).toString());
		excludeList.addAll(strings(split.optJSONArray("excluded")));
		scanDisabledList.addAll(strings(split.optJSONArray("scan_disabled")));
		bundles.add(new SDPDCScanBundle(strings(split.optJSONArray("managed")), strings(split.optJSONArray("not_managed"))));
	}

	private static List<String> strings(JSONArray array) {
		List<String> strings = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			strings.add(array.getString(i));
		}
		return strings;
	}

	public ArrayList<String> getExcludeList() {
		return excludeList;
	}

	public ArrayList<String> getScanDisabledList() {
		return scanDisabledList;
	}

	public List<SDPDCScanBundle> getAllBundles() {
		return bundles;
	}
}
