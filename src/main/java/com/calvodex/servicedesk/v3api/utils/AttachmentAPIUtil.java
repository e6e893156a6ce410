package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIRequest;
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

	private static void put(EntityBeanObject bean, String key, Object value) {
		bean.put(key, value);
		bean.insertTrackedKey(key);
	}
}
