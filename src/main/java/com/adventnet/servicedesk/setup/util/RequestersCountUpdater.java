package com.adventnet.servicedesk.setup.util;

/**
 * Hears each directory user that an import or sync adds, overwrites or fails to write.
 */
public interface RequestersCountUpdater {

	void upDateAddedRequestersCount(String requester);

	void upDateOverWrittenRequestersCount(String requester);

	void upDateFailedRequestersCount(String requester);
}
