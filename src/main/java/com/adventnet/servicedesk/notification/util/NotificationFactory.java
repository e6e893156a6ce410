package com.adventnet.servicedesk.notification.util;

import java.io.File;
import java.util.List;
import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Notification templates, and outgoing mail: sent over SMTP to the outgoing mail server of the mail
 * settings (OutgoingMailServer).
 */
public class NotificationFactory {

	private static final NotificationFactory INSTANCE = new NotificationFactory();

	public static NotificationFactory getInstance() {
		return INSTANCE;
	}

	/** The template of the name: its NotificationContent row (SUBJECT, CONTENT) and the users it escalates to (EscalateToN). */
	public DataObject getNotificationDetails(String name) throws DataAccessException {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("NotificationContent"));
		query.addJoin(new com.adventnet.ds.query.Join("NotificationContent", "EscalateToN", new String[] { "NOTIFICATIONCONTENTID" },
				new String[] { "NOTIFICATIONCONTENTID" }, com.adventnet.ds.query.Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NAME"), name, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject getNotificationDetails(Long notificationContentId) throws DataAccessException {
		return DataAccessUtil.getInstance().get("NotificationContent",
				new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationContentId, QueryConstants.EQUAL));
	}

	/** Sends the mail to the addresses (comma-separated), with cc where given; MessagingException where there is no server or it refuses. */
	public String sendMailNotification(String to, String subject, String content, String cc, String contentType) throws Exception {
		return sendMailNotification(to, subject, content, cc, null, contentType, List.of());
	}

	/**
	 * The mail of a module's record (here: module and its id name it in the log): sent to the
	 * addresses where there are any; null where there is nobody to send it to.
	 */
	public String sendMailNotification(Long unused, String to, String subject, String content, String cc, String contentType, Object o1, Object o2,
			Object o3, Object o4, Object o5, String module, Long moduleId, boolean b) throws Exception {
		if (to == null || to.isBlank()) {
			return null;
		}
		String result = sendMailNotification(to, subject, content, cc, contentType);
		java.util.logging.Logger.getLogger(NotificationFactory.class.getName()).log(java.util.logging.Level.INFO, "{0} {1}: mail {2} sent to {3}",
				new Object[] { module, String.valueOf(moduleId), subject, to });
		return result;
	}

	/**
	 * Records a sent mail as a notification of no request (SUBJECT, DESCRIPTION, TYPE the
	 * notification name, MESSAGEID the sender's answer), sent by the signed-in user or the system,
	 * with its to and cc recipients; returns its id.
	 */
	public Long populateNotificationTable(Long unused1, Long unused2, String subject, String description, String notificationName, String message,
			String to, String cc, Object o1, Object o2, String module) throws DataAccessException {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("Notification");
		row.set("SUBJECT", subject);
		row.set("DESCRIPTION", description);
		row.set("MODE", "E-Mail");
		row.set("TYPE", notificationName);
		row.set("MESSAGEID", message);
		row.set("ISSYSTEM", true);
		Long sender = com.calvodex.mdh.MDHThreadLocal.getUserId();
		row.set("SENDERID", sender != null ? sender : com.calvodex.mdh.MDHUsers.getInstance().getSystemUser());
		row.set("SENTTIME", System.currentTimeMillis());
		dobj.addRow(row);
		String[][] recipients = { { "to", to }, { "cc", cc } };
		for (String[] recipient : recipients) {
			for (String address : recipient[1] == null ? new String[0] : recipient[1].split(",")) {
				if (!address.isBlank()) {
					Row r = new Row("Notification_Recipients");
					r.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
					r.set("RECIPIENTTYPE", recipient[0]);
					r.set("EMAILID", address.trim());
					dobj.addRow(r);
				}
			}
		}
		return DataAccessUtil.getInstance().update(dobj).getFirstRow("Notification").getLong("NOTIFICATIONID");
	}

	/** The same, with blind copies (bcc) and the files attached. */
	public String sendMailNotification(String to, String subject, String content, String cc, String bcc, String contentType, List<File> attachments) throws Exception {
		Row server = DataAccessUtil.getInstance().get("OutgoingMailServer", null).getFirstRow("OutgoingMailServer");
		if (server == null) {
			throw new MessagingException("No outgoing mail server is configured");
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", server.getString("SERVERNAME"));
		props.put("mail.smtp.port", String.valueOf(server.get("PORT")));
		String user = server.getString("USERNAME");
		Authenticator authenticator = null;
		if (user != null && !user.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, server.getString("PASSWORD"));
				}
			};
		}
		MimeMessage message = new MimeMessage(Session.getInstance(props, authenticator));
		message.setFrom(new InternetAddress(server.getString("SENDEREMAIL"), server.getString("SENDERNAME")));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null && !cc.isBlank()) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (bcc != null && !bcc.isBlank()) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		message.setSubject(subject, "UTF-8");
		String type = (contentType == null ? "text/html" : contentType) + "; charset=UTF-8";
		content = content == null ? "" : content;
		if (attachments.isEmpty()) {
			message.setContent(content, type);
		} else {
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setContent(content, type);
			parts.addBodyPart(body);
			for (File file : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(file);
				parts.addBodyPart(part);
			}
			message.setContent(parts);
		}
		Transport.send(message);
		return "success";
	}
}
