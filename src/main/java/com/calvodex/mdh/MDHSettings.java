package com.calvodex.mdh;

/**
 * The help desks of the install. The default install has one, an IT help desk, in use.
 */
public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/** The install's one help desk. */
	public Long getDefaultHelpdeskId() {
		return 1L;
	}

	/** The help desks of the install, by id: the one IT help desk. */
	public java.util.Map<Long, String> getHelpdeskDetails() {
		return java.util.Map.of(getDefaultHelpdeskId(), "IT");
	}

	/** Whether the install has several help desks (MDH): it has one. */
	public boolean isMDHSetup() {
		return false;
	}

	/** Narrows a query of a help desk's rows to the current help desk: the install's one holds them all. */
	public void updateHelpdeskCriteria(com.adventnet.ds.query.SelectQuery query) {
	}

	/** The organization's administrators: the users with the SDAdmin role. */
	public java.util.ArrayList<Long> getAllOrganizationAdmins() throws com.adventnet.persistence.DataAccessException {
		java.util.ArrayList<Long> admins = new java.util.ArrayList<>();
		com.adventnet.persistence.DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AaaUserRole",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaRole", "NAME"), "SDAdmin", 0));
		dobj.getRows("AaaUserRole").forEachRemaining(row -> admins.add(row.getLong("USER_ID")));
		return admins;
	}

	/** Whether the signed-in user administers the organization (holds SDAdmin). */
	public boolean isOrganizationAdmin() throws com.adventnet.persistence.DataAccessException {
		return getAllOrganizationAdmins().contains(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId());
	}

	/** The short name of the request's help desk: "it", the install's one. */
	public String getPortalShortNameForHelpdesk() {
		return "it";
	}

	/** Whether the help desk is retired: the one help desk of the install is in use. */
	public boolean isRetiredHelpdesk(Long helpdeskId) {
		return false;
	}

	/** Whether the help desk of the request is an IT help desk, as the install's one is. */
	public boolean isITHelpdesk() {
		return true;
	}
}
