package com.adventnet.servicedesk.utils;

/**
 * The parts of the MSP edition, which serves many customer accounts. This install is not of that
 * edition (ServiceDeskUtil.isMSPLicense() is false), so it has none of them.
 */
public class MSPFactory {

	public static MSPDeskUtil getMSPDeskUtil() {
		throw new IllegalStateException("This install is not of the MSP edition");
	}

	public static AccountUtil getAccountUtil() {
		throw new IllegalStateException("This install is not of the MSP edition");
	}

	/** The MSP edition's customer accounts of sites. */
	public interface AccountUtil {
		Long getAccountForSite(Long siteId) throws Exception;
	}

	/** The MSP edition's account-specific mail settings. */
	public interface MSPDeskUtil {
		Long getAccountIdOfOutgoingServer(String to, String cc, Long userId) throws Exception;
	}
}
