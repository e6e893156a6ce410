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

	/** The user of the program's own in-process calls. */
	public Long getSystemUser() {
		return SYSTEM_USER;
	}
}
