package com.adventnet.servicedesk.kbase.util;

import java.io.File;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Attachments: rows of the Attachment table, each with its file under the attachment home.
 */
public class AttachmentUtil {

	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	public static AttachmentUtil getInstance() {
		return INSTANCE;
	}

	/** The file of a path stored relative to the attachment home: system property attachments.home, by default the server home. */
	public String getAbsolutePath(String filePath) {
		return new File(System.getProperty("attachments.home", System.getProperty("server.home", "target/server")), filePath).getAbsolutePath();
	}

	/** A size in bytes as shown: the bytes, and the size in B, KB or MB. */
	public org.json.JSONObject getAttachmentSizeJSON(Long size) {
		String display = size < 1024 ? size + " B" : size < 1024 * 1024 ? String.format("%.2f KB", size / 1024.0) : String.format("%.2f MB", size / 1048576.0);
		return new org.json.JSONObject().put("value", size).put("display_value", display);
	}

	/** The file of the attachment that the user uploaded for the module: its stored file; null where there is none. */
	public File getUploadedTmpFile(Long attachmentId, Long userId, String module, boolean secure) throws Exception {
		Object path = DataAccessUtil.getInstance().get("Attachment", new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL))
				.getFirstValue("Attachment", "ATTACHMENTPATH");
		return path == null ? null : new File(getAbsolutePath(path.toString()));
	}

	/** The message of an upload's refusal, by its error code. */
	public String getErrorMessage(String errorCode) {
		return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg("sdp.upload.error." + errorCode);
	}

	/** Deletes an uploaded file that has been taken. */
	public static void deleteTmpFile(File file) {
		if (file != null) {
			file.delete();
		}
	}

	/** Deletes the attachment's row and, where deleteFile is true, its file. */
	public void deleteAttachments(Long attachmentId, Boolean deleteFile) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL);
		DataObject attachments = DataAccessUtil.getInstance().get("Attachment", criteria);
		if (Boolean.TRUE.equals(deleteFile)) {
			for (Iterator<Row> it = attachments.getRows("Attachment"); it.hasNext();) {
				new File(getAbsolutePath(it.next().getString("ATTACHMENTPATH"))).delete();
			}
		}
		DataAccessUtil.getInstance().delete(criteria);
	}
}
