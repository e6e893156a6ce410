package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.discovery.ScanCountUpdater;

/**
 * Handed to each host's scan task with the scan's progress listener, for the task to report to.
 */
public class DiscoverNodeListener {

	private final ScanCountUpdater scanCountUpdater;

	public DiscoverNodeListener(ScanCountUpdater scanCountUpdater) {
		this.scanCountUpdater = scanCountUpdater;
	}
}
