package com.calvodex.sdpod.v3api.utils;

/**
 * The v3 API's door to the database; the same as the service desk's.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}
}
