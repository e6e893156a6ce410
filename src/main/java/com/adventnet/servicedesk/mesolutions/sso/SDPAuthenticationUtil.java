package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Properties;

/**
 * Single sign-on for the endpoint-management server: a ticket is a user's sign-in key.
 */
public class SDPAuthenticationUtil {

	private static final SDPAuthenticationUtil INSTANCE = new SDPAuthenticationUtil();

	public static SDPAuthenticationUtil getInstance() {
		return INSTANCE;
	}

	/** The credential of the ticket's user (status valid, user_id, user_name), or status invalid. */
	public Properties validateTicket(String ticket) throws Exception {
		Properties credential = new Properties();
		Long userId = com.calvodex.sdpod.v3api.servlet.APIServlet.signedInUser(ticket);
		credential.setProperty("status", userId == null ? "invalid" : "valid");
		if (userId != null) {
			credential.setProperty("user_id", userId.toString());
			credential.setProperty("user_name", ServiceDeskUtil.getInstance().getUserName(userId));
		}
		return credential;
	}
}
