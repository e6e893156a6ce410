/*
 * Runs AttachmentPathNotAvblNotifyTask against a GreenMail SMTP server on a dynamic port, which
 * becomes the only outgoing mail server row. Checks that each administrator with a mail address
 * receives the template addressed by name, and that nothing is sent when no outgoing server is
 * set.
 */
package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.TaskContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** The administrators are mailed the template, over SMTP to a local GreenMail server that the mail settings name. */
class AttachmentPathNotAvblNotifyTaskTest {

	private GreenMail smtp;

	@BeforeEach
	void mailServer() throws Exception {
		// A dynamic port avoids clashing with another SMTP listener on the fixed test port.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// Deletes any earlier server row so that the task can only reach this GreenMail instance.
		sql("DELETE FROM \"OutgoingMailServer\"", "INSERT INTO \"OutgoingMailServer\" (\"SERVERNAME\", \"PORT\", \"SENDEREMAIL\") VALUES ('localhost', "
				+ smtp.getSmtp().getPort() + ", 'helpdesk@localhost')");
	}

	@AfterEach
	void stop() {
		smtp.stop();
	}

	@Test
	void mailsEveryAdministratorTheTemplateWithTheirName() throws Exception {
		// Adds a second administrator with a mail address and a third with none, both in role 1.
		sql("MERGE INTO \"AaaUser\" VALUES (6, 'second admin')", "MERGE INTO \"AaaUserRole\" VALUES (6, 1)",
				"MERGE INTO \"AaaContactInfo\" (\"USER_ID\", \"EMAILID\") KEY (\"USER_ID\") VALUES (6, 'second@localhost')", "MERGE INTO \"AaaUser\" VALUES (7, 'admin without mail')",
				"MERGE INTO \"AaaUserRole\" VALUES (7, 1)");
		new AttachmentPathNotAvblNotifyTask().executeTask(new TaskContext(null));
		MimeMessage[] mails = smtp.getReceivedMessages();
		// Two mails, not three: the administrator without an address is skipped. mails[0] is the
		// first one received.
		assertEquals(2, mails.length);
		assertEquals("The attachment path is not available", mails[0].getSubject());
		assertEquals("administrator@localhost", mails[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mails[0]).startsWith("Dear administrator,"));
		assertTrue(GreenMailUtil.getBody(mails[1]).startsWith("Dear second admin,"));
		// Removes the role links so that later tests see only the original administrator; the user
		// rows stay.
		sql("DELETE FROM \"AaaUserRole\" WHERE \"USER_ID\" IN (6, 7)");
	}

	@Test
	void sendsNothingWithoutAnOutgoingServer() throws Exception {
		sql("DELETE FROM \"OutgoingMailServer\"");
		new AttachmentPathNotAvblNotifyTask().executeTask(new TaskContext(null));
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
