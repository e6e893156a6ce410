package com.calvodex.sdpod.v3api.notification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Notifications of a module's records: their recipients (kept in a recipients table by type to, cc
 * and bcc), addresses as text, and their attachments (Attachment rows, by id).
 */
public class NotificationV3APIUtil {

	private static final NotificationV3APIUtil INSTANCE = new NotificationV3APIUtil();

	public static NotificationV3APIUtil getInstance() {
		return INSTANCE;
	}

	public static NotificationV3APIUtil getInstance(String parentEntity) {
		return INSTANCE;
	}

	/** The request's notification transient object, made and kept where it has none. */
	public static NotificationTransientObject getNotificationTransientObject(APIRequest request) {
		Object object = request == null ? null : request.getTransientValue("notification_transient_object");
		if (!(object instanceof NotificationTransientObject)) {
			object = new NotificationTransientObject();
			if (request != null) {
				request.setTransientValue("notification_transient_object", object);
			}
		}
		return (NotificationTransientObject) object;
	}

	/** The addresses (email_id) of the recipients, comma-separated; "" for none. */
	public String toCCAddressFormatter(JSONArray recipients) {
		List<String> addresses = new ArrayList<>();
		for (int i = 0; recipients != null && i < recipients.length(); i++) {
			JSONObject recipient = recipients.optJSONObject(i);
			if (recipient != null && !recipient.optString("email_id").isBlank()) {
				addresses.add(recipient.getString("email_id"));
			}
		}
		return String.join(", ", addresses);
	}

	/** Writes the bean's to, cc and bcc recipients to the recipients table of the notification table. */
	public void saveRecipients(String table, String recipientTable, NotificationBean bean) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (String type : new String[] { "to", "cc", "bcc" }) {
			JSONArray recipients = bean.optJSONArray(type);
			for (int i = 0; recipients != null && i < recipients.length(); i++) {
				Row row = new Row(recipientTable);
				row.set("NOTIFICATIONID", bean.getId());
				row.set("RECIPIENTTYPE", type);
				row.set("EMAILID", recipients.getJSONObject(i).optString("email_id"));
				dobj.addRow(row);
			}
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	/** Puts the notification's recipients, by type, in the bean (to, cc, bcc: [{email_id}]). */
	public void appendRecipientDetails(String table, String recipientTable, NotificationBean bean) throws Exception {
		for (String type : new String[] { "to", "cc", "bcc" }) {
			bean.put(type, new JSONArray());
		}
		DataObject dobj = DataAccessUtil.getInstance().get(recipientTable, new Criteria(Column.getColumn(recipientTable, "NOTIFICATIONID"), bean.getId(), 0));
		for (Iterator<Row> it = dobj.getRows(recipientTable); it.hasNext();) {
			Row row = it.next();
			bean.getJSONArray(row.getString("RECIPIENTTYPE")).put(new JSONObject().put("email_id", row.getString("EMAILID")));
		}
	}

	/** Each attachment of the bean with its name and size, from its Attachment row; none where it has none. */
	public void transformAttachments(NotificationBean bean) throws Exception {
		bean.setAttachments(existing(bean.getAttachments()));
	}

	/** The files of the bean's attachments. */
	public List<java.io.File> getAttachmentFiles(NotificationBean bean) throws Exception {
		List<java.io.File> files = new ArrayList<>();
		for (Row row : rows(bean.getAttachments())) {
			files.add(new java.io.File(com.adventnet.servicedesk.kbase.util.AttachmentUtil.getInstance().getAbsolutePath(row.getString("ATTACHMENTPATH"))));
		}
		return files;
	}

	/** The Attachment rows of the attachments (by id) that exist. */
	private static List<Row> rows(JSONArray attachments) throws Exception {
		List<Row> rows = new ArrayList<>();
		for (int i = 0; attachments != null && i < attachments.length(); i++) {
			JSONObject attachment = attachments.optJSONObject(i);
			Row row = attachment == null ? null
					: DataAccessUtil.getInstance().get("Attachment", new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), attachment.optLong("id"), 0))
							.getFirstRow("Attachment");
			if (row != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The attachments (by id) that exist, with their name. */
	private static JSONArray existing(JSONArray attachments) throws Exception {
		JSONArray found = new JSONArray();
		for (Row row : rows(attachments)) {
			found.put(new JSONObject().put("id", String.valueOf(row.get("ATTACHMENTID"))).put("name", row.getString("ATTACHMENTNAME")));
		}
		return found;
	}

	/** The attachments copied from another record: those of them that exist. */
	public JSONArray modifyAttachmentsObject(JSONArray attachments, Long moduleId, Long copiedFromId, Long userId, String copiedFromModule, String reqPath,
			ArrayList<NavigationInfo> navigation) throws Exception {
		return existing(attachments);
	}

	/** A draft keeps the attachments it names that exist. */
	public void handleDraftAttachments(NotificationBean bean, String reqPath, Long userId, String entityName) throws Exception {
		bean.setAttachments(existing(bean.getAttachments()));
	}
}
