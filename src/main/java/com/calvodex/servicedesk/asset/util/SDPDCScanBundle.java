package com.calvodex.servicedesk.asset.util;

import java.util.List;

/**
 * A part of a network scan: the hosts that the endpoint-management server scans, and the others,
 * which this program scans itself.
 */
public class SDPDCScanBundle {

	private final List<String> dcAssets;
	private final List<String> nonDCAssets;

	public SDPDCScanBundle(List<String> dcAssets, List<String> nonDCAssets) {
		this.dcAssets = dcAssets;
		this.nonDCAssets = nonDCAssets;
	}

	public List<String> getDCAssets() {
		return dcAssets;
	}

	public List<String> getNonDCAssets() {
		return nonDCAssets;
	}
}
