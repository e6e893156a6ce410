/*
 * Tells mail settings entities apart by their name; an entity with neither name counts as neither
 * incoming nor outgoing.
 */
package com.adventnet.servicedesk.common;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The mail settings entities.
 */
public class MailUtilities {

	private static final MailUtilities INSTANCE = new MailUtilities();

	public static MailUtilities getInstance() {
		return INSTANCE;
	}

	public boolean isOutgoingMailEntity(Entity entity) {
		// A null entity name gives false, not an exception.
		return "outgoing_mail_server".equals(entity.getName());
	}

	public boolean isIncomingMailEntity(Entity entity) {
		return "incoming_mail_server".equals(entity.getName());
	}
}
