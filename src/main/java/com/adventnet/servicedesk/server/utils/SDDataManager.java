package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the server keeps its files: its home (system property server.home).
 */
public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/** The server home, ending in the separator. */
	/** The product's name, as the pages show it. */
	public String getProductName() {
		return "Service Desk";
	}

	/** The directory of the server's logs. */
	public String getLogDir() {
		return getRootDir() + "logs";
	}

	/** The data model of this JVM's build: "64" or "32". */
	public String getBuildArchitecture() {
		return System.getProperty("os.arch", "").contains("64") ? "64" : "32";
	}

	/** Whether this is a demo install (GlobalConfig DEMO/BUILD "true"); the default install is not. */
	public boolean isDemoBuild() throws com.adventnet.persistence.DataAccessException {
		return "true".equals(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("DEMO", "BUILD"));
	}

	public String getRootDir() {
		return new File(System.getProperty("server.home", "target/server")).getAbsolutePath() + File.separator;
	}
}
