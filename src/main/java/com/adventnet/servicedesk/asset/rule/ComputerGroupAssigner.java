package com.adventnet.servicedesk.asset.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The computer groups (desktops, laptops) that workstation products belong to.
 */
public class ComputerGroupAssigner {

	/** The id of the computer group of the name; null where there is none. */
	public static Long getIdBasedOnComputerGroup(String groupName) throws Exception {
		return (Long) DataAccessUtil.getInstance().get("ComputerGroup", new Criteria(Column.getColumn("ComputerGroup", "GROUPNAME"), groupName, QueryConstants.EQUAL))
				.getFirstValue("ComputerGroup", "COMPUTERGROUPID");
	}
}
