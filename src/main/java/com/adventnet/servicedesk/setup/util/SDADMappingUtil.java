package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Properties;

/**
 * Which directory attribute fills each field of an imported user (SDADMapping).
 */
public class SDADMappingUtil {

	private static final SDADMappingUtil INSTANCE = new SDADMappingUtil();

	public static SDADMappingUtil getInstance() {
		return INSTANCE;
	}

	/** The SD field (name, first_name, last_name, email_id) to directory attribute mapping; one for all domains. */
	public Properties getSDADMapping(String domainName) throws DataAccessException {
		Properties mapping = new Properties();
		DataAccessUtil.getInstance().get("SDADMapping", null).getRows("SDADMapping")
				.forEachRemaining(row -> mapping.put(row.getString("SDFIELD"), row.getString("ADATTRIBUTE")));
		return mapping;
	}
}
