/*
 * Answers which of the given vendor service names belong to deleted services, through one shared
 * instance that queries the VendorService table.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Services that vendors offer.
 */
public class VendorServicesUtil {

	private static final VendorServicesUtil INSTANCE = new VendorServicesUtil();

	public static VendorServicesUtil getInstance() {
		return INSTANCE;
	}

	/** The names among those given of services that are deleted (inactive). */
	public ArrayList<String> getAllInActiveServices(String[] names) throws DataAccessException {
		ArrayList<String> inactive = new ArrayList<>();
		// A name counts only if it matches a service row and that row has ISDELETED true, so
		// unknown or active names are left out.
		Criteria criteria = new Criteria(Column.getColumn("VendorService", "SERVICENAME"), names, QueryConstants.IN, false)
				.and(new Criteria(Column.getColumn("VendorService", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL));
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("VendorService", criteria).getRows("VendorService"); it.hasNext();) {
			// The stored name is added, not the input one, once for each matching row.
			inactive.add(it.next().getString("SERVICENAME"));
		}
		return inactive;
	}
}
