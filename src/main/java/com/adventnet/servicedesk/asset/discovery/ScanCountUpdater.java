package com.adventnet.servicedesk.asset.discovery;

/**
 * Hears a network scan's progress: the number of addresses it covers, and each host handed on to be scanned.
 */
public interface ScanCountUpdater {

	void upDateTotalCount(int total);

	void upDateRequestCount(String host);
}
