/* Stand-in for the maker's security framework: a file of a multipart upload, kept in a temporary file. */
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

	private final String fileName;
	private final File uploadedFile;
	private final String contentType;

	public UploadedFileItem(String fileName, File uploadedFile, String contentType) {
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
		this.contentType = contentType;
	}

	/** What the security checks refused of the upload; null: it passed them. */
	public IAMSecurityException getException() {
		return null;
	}

	public String getFileName() {
		return fileName;
	}

	public File getUploadedFile() {
		return uploadedFile;
	}

	public String getContentType() {
		return contentType;
	}

	public long getFileSize() {
		return uploadedFile.length();
	}
}
