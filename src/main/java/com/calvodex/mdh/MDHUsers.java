package com.calvodex.mdh;

/**
 * Users of the install's help desks.
 */
public class MDHUsers {

	private static final MDHUsers INSTANCE = new MDHUsers();
	/** The program's own user, as seed.sql adds it. */
	private static final Long SYSTEM_USER = 3L;

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	/** The e-mail addresses of the organization's administrators. */
	public java.util.Iterator<String> getSDOrgAdminUsersEmail() throws com.adventnet.persistence.DataAccessException {
		java.util.List<String> emails = new java.util.ArrayList<>();
		for (Long admin : MDHSettings.getInstance().getAllOrganizationAdmins()) {
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AaaContactInfo", new com.adventnet.ds.query.Criteria(
					com.adventnet.ds.query.Column.getColumn("AaaContactInfo", "USER_ID"), admin, 0)).getRows("AaaContactInfo")
					.forEachRemaining(row -> emails.add(row.getString("EMAILID")));
		}
		return emails.iterator();
	}

	/** The user of the program's own in-process calls. */
	public Long getSystemUser() {
		return SYSTEM_USER;
	}
}
