package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Files of records (attachments, images, videos): an upload kept under the attachment home, and
 * an attachment as shown.
 */
public class AttachmentAPIUtil {

	private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

	public static AttachmentAPIUtil getInstance() {
		return INSTANCE;
	}

	/** An attachment as shown: with the size of its file and the URL of its content. */
	public static void getTransformedResponse(EntityBeanObject attachment, NavigationInfo navInfo, Object unused) {
		if (attachment.has("path")) {
			long size = new File(AttachmentUtil.getInstance().getAbsolutePath(attachment.getString("path"))).length();
			attachment.put("size", AttachmentUtil.getInstance().getAttachmentSizeJSON(size));
		}
		attachment.put("content-url", "/api/v3" + SDPAPIUtil.constructPath(navInfo, attachment, null, String.valueOf(attachment.getId()), "", false));
	}

	/**
	 * Keeps the request's uploaded file under the attachment home ({entity plural}/{random}/{file
	 * name}) and names it in the new record: path, the name where none is given, and type and size
	 * where the entity has them. A client gives no path; a record with no file is refused (4012).
	 */
	public void storeUploadedFile(APIRequest request, EntityBeanObject bean) throws Exception {
		if (request.requestPolicy.fromClient) {
			bean.remove("path");
		}
		List<UploadedFileItem> files = request.inputData.getFileList();
		if (files.isEmpty()) {
			if (!bean.has("path")) {
				throw new SDPAPIException(4012, "file");
			}
			return;
		}
		UploadedFileItem file = files.get(0);
		String path = request.entity.getPath() + "/" + UUID.randomUUID() + "/" + file.getFileName();
		File target = new File(AttachmentUtil.getInstance().getAbsolutePath(path));
		target.getParentFile().mkdirs();
		Files.copy(file.getUploadedFile().toPath(), target.toPath());
		put(bean, "path", path);
		if (!bean.has("name")) {
			put(bean, "name", file.getFileName());
		}
		if (request.entity.getFieldByName("type") != null) {
			put(bean, "type", file.getContentType());
		}
		if (request.entity.getFieldByName("size") != null) {
			put(bean, "size", file.getFileSize());
		}
	}

	/** The file that the user uploaded as the attachment. */
	public File getUploadedTmpFile(Long attachmentId, Long userId) throws Exception {
		return AttachmentUtil.getInstance().getUploadedTmpFile(attachmentId, userId, null, false);
	}

	public static void deleteTmpFile(File file) {
		AttachmentUtil.deleteTmpFile(file);
	}

	/**
	 * The request's uploaded file, given with a record that refers to its file (field "file"): kept
	 * as an attachment, which the record's input then names.
	 */
	public void storeUploadAsFile(APIRequest request, JSONObject input) throws Exception {
		InputData upload = new InputData(new JSONObject().put("attachment", new JSONObject()));
		upload.getFileList().addAll(request.inputData.getFileList());
		APIRequest add = new APIRequest(Entity.getByName("attachment"), null, EntityOperation.ADD, null, upload, request.userId);
		add.requestPolicy.skipAuthorization = true;
		add.execute();
		if (add.er.getFinalStatus() != MessageType.SUCCESS) {
			throw new SDPAPIException(4001, "file");
		}
		input.put("file", new JSONObject().put("id", ((JSONObject) add.er.getData()).getLong("id")));
	}

	private static void put(EntityBeanObject bean, String key, Object value) {
		bean.put(key, value);
		bean.insertTrackedKey(key);
	}
}
